/*
 * Rebuilds a NamedValue from a Parcel. It loops while the data position is before the end from
 * o2.b_2.y, then matches each field id: 1 fills the name and 2 fills the value.
 */
package camera.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class NamedValueCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel in)
    {
        // If a field id never appears, these defaults stay, giving a null name and a value of 0.
        String name = null;
        int value = 0;
        int i = o2.b_2.y(in);
        while (in.dataPosition() < i)
        {
            int j = o2.b_2.r(in);
            int l = o2.b_2.l(j);
            switch (l)
            {
                case 1:
                    name = o2.b_2.f(in, j);
                    break;
                case 2:
                    value = o2.b_2.t(in, j);
                    break;
                default:
                    o2.b_2.x(in, j);
            }
        }
        o2.b_2.k(in, i);
        return new NamedValue(name,value);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new NamedValue[i];
    }
}
