/*
 * Rebuilds a StringPair from a Parcel. It loops until the end position from o2.b_2.y and uses each
 * field's id to choose which string it fills: 1 gives first and 2 gives second.
 */
package camera.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringPairCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel in)
    {
        // Either string stays null if its id is absent.
        String first = null;
        String second = null;
        int i = o2.b_2.y(in);
        while (in.dataPosition() < i)
        {
            int j = o2.b_2.r(in);
            int l = o2.b_2.l(j);
            switch (l)
            {
                case 1:
                    first = o2.b_2.f(in, j);
                    break;
                case 2:
                    second = o2.b_2.f(in, j);
                    break;
                default:
                    // Ids other than 1 and 2 set neither string.
                    o2.b_2.x(in, j);
            }
        }
        o2.b_2.k(in, i);
        return new StringPair(first, second);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new StringPair[i];
    }
}
