/*
 * Immutable name and int pair, written to a Parcel with field ids 1 and 2 and rebuilt by
 * NamedValueCreator from those same ids.
 */
package camera.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/** Value with name. */
public final class NamedValue extends o2.a_2
{

    private final String name;
    private final int value;

    public NamedValue(String name, int value)
    {
        this.name = name;
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }

    public final String getName()
    {
        return this.name;
    }

    /**
     * Android looks up this public static CREATOR field when it unparcels the class, so the field
     * must keep this name.
     */
    public static final Parcelable.Creator<NamedValue> CREATOR = new NamedValueCreator();
    @Override
    public final void writeToParcel(Parcel dest, int flags)
    {
        int i = o2.c_2.a(dest);
        o2.c_2.q(dest, 1, this.name, false);
        o2.c_2.k(dest, 2, this.value);
        o2.c_2.b(dest, i);
    }
}
