/*
 * Supplies PreviewData wrapped in the e3.h_2 type.
 */
package camera.parcel;

public interface PreviewProvider
{
    e3.h_2<PreviewData> getPreviewData();
}
