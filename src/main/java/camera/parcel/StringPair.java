/*
 * Immutable pair of strings parcelled under field ids 1 and 2 and rebuilt by StringPairCreator.
 */
package camera.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/** Pair of strings. */
public final class StringPair extends o2.a_2
{

    private final String first;
    private final String second;

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        int i = o2.c_2.a(dest);
        // The first string goes with id 1 and the second with id 2. StringPairCreator maps them
        // back by these numbers, so the ids here and there must match.
        o2.c_2.q(dest, 1, this.first, false);
        o2.c_2.q(dest, 2, this.second, false);
        o2.c_2.b(dest, i);
    }
}
