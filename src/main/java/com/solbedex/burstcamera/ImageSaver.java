/*
 * Saves one captured shot as a JPEG. Job.save decodes pixels only when HDR, DRO or a stamp needs
 * them, then merges or decodes, applies DRO, draws the stamp in that order and re-encodes at the
 * job's quality. The bytes go to a numbered file in the folder, or to a cache temp file that is
 * copied into a new SAF document and then deleted. EXIF is written to the file before any copy, so
 * the document carries it too.
 */
package com.solbedex.burstcamera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns the JPEGs of one shot into a saved photo: HDR merge, DRO, stamp, then the file (or a SAF
 * document) with its EXIF orientation and location.
 */
public class ImageSaver {

	/** One photo to save, with everything read from the settings at the moment of capture. */
	public static class Job {
		/**
		 * At least one frame must be added before save; without HDR only the first frame is used.
		 */
		final List<byte[]> frames = new ArrayList<>();
		boolean hdr;
		boolean dro;
		int quality = 90;
		int rotation;
		Date date = new Date();
		Location location;
		Float direction;
		List<String> stamp_lines;
		int stamp_color = Color.WHITE;
		File folder;
		ContentResolver resolver;
		Uri tree_uri;
		File cache_dir;
		/** Set once the photo is written. */
		volatile String saved_name;
		/**
		 * Written on the saving thread and read elsewhere (the gallery button), hence volatile;
		 * both stay null when saving throws an IOException.
		 */
		volatile Uri saved_uri;

		public void addFrame(byte[] jpeg) {
			frames.add(jpeg);
		}

		void save() {
			try {
				byte[] jpeg = frames.get(0);
				// Without any edit, the captured JPEG bytes are written as they are, with no
				// re-encode.
				if( hdr || dro || stamp_lines != null ) {
					Bitmap bitmap;
					if( hdr ) {
						List<Bitmap> bitmaps = new ArrayList<>();
						for(byte[] frame : frames)
							bitmaps.add(BitmapFactory.decodeByteArray(frame, 0, frame.length));
						bitmap = mergeHdr(bitmaps);
					}
					else {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The bitmap must be mutable because applyDro calls setPixels and
						// drawStamp draws on it through a Canvas.
						options.inMutable = true;
						bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
					}
					if( dro )
						applyDro(bitmap);
					if( stamp_lines != null )
						drawStamp(bitmap, stamp_lines, stamp_color);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
					jpeg = out.toByteArray();
				}
				// The name is IMG_ plus the capture time to the second; Locale.US keeps its digits
				// ASCII.
				String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
				File file;
				if( tree_uri != null ) {
					// For SAF the file goes to the cache first because ExifInterface edits a file
					// by path; createTempFile adds random digits to the name.
					file = File.createTempFile(name, ".jpg", cache_dir);
				}
				else {
					folder.mkdirs();
					file = new File(folder, name + ".jpg");
					// If the plain name is taken, _1, _2 and so on are tried until a free name is
					// found.
					for(int i = 1; file.exists(); i++)
						file = new File(folder, name + "_" + i + ".jpg");
				}
				try(OutputStream out = new FileOutputStream(file)) {
					out.write(jpeg);
				}
				writeExif(file);
				if( tree_uri != null ) {
					Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree_uri, DocumentsContract.getTreeDocumentId(tree_uri));
					Uri document = DocumentsContract.createDocument(resolver, parent, "image/jpeg", name + ".jpg");
					// Copies in 8 KB chunks; the temp file is deleted only after both streams
					// close without an exception.
					try(InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(document)) {
						byte[] buffer = new byte[8192];
						for(int n; (n = in.read(buffer)) > 0; )
							out.write(buffer, 0, n);
					}
					file.delete();
					saved_uri = document;
				}
				else {
					saved_uri = Uri.fromFile(file);
				}
				saved_name = name;
			}
			catch(IOException e) {
				Log.e("ImageSaver", "failed to save photo", e);
			}
		}

		private void writeExif(File file) throws IOException {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			// The tag records the turn back to upright: rotation 90 gives (360-90)%360 = 270, so
			// ROTATE_270, and 0 gives 360%360 = 0, so NORMAL, as does any angle that is not a
			// multiple of 90.
			switch( (360 - rotation) % 360 ) {
				case 90: orientation = ExifInterface.ORIENTATION_ROTATE_90; break;
				case 180: orientation = ExifInterface.ORIENTATION_ROTATE_180; break;
				case 270: orientation = ExifInterface.ORIENTATION_ROTATE_270; break;
			}
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
			exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(date));
			if( location != null ) {
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(location.getLatitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() >= 0 ? "N" : "S");
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(location.getLongitude()));
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() >= 0 ? "E" : "W");
			}
			if( direction != null ) {
				// The direction is stored in hundredths, so 123.456 degrees becomes 12346/100; the
				// reference M marks magnetic north.
				exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, Math.round(direction * 100) + "/100");
				exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "M");
			}
			exif.saveAttributes();
		}
	}

	/** Degrees as EXIF's degrees, minutes and seconds rationals. */
	static String rational(double degrees) {
		// The sign is dropped because the hemisphere goes in the REF tags. For 51.5: d is 51,
		// minutes 30.0, m 30 and seconds 0, giving 51/1,30/1,0/1000.
		degrees = Math.abs(degrees);
		int d = (int) degrees;
		double minutes = (degrees - d) * 60;
		int m = (int) minutes;
		return d + "/1," + m + "/1," + Math.round((minutes - m) * 60 * 1000) + "/1000";
	}

	/** How well exposed a channel value is: 1 at mid grey, falling towards black and white. */
	static double wellExposedness(int value) {
		double v = value / 255.0 - 0.5;
		// A Gaussian with sigma 0.2 around the midpoint: 128 gives about 1.0, while 0 or 255 gives
		// about 0.044. The added 1e-6 keeps mergeHdr's weight total above zero.
		return Math.exp(-v * v / (2 * 0.2 * 0.2)) + 1.0e-6;
	}

	/** Each pixel is the average of the frames' pixels weighted by how well exposed each one is. */
	static Bitmap mergeHdr(List<Bitmap> bitmaps) {
		int width = bitmaps.get(0).getWidth();
		int height = bitmaps.get(0).getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int[][] rows = new int[bitmaps.size()][width];
		int[] out = new int[width];
		for(int y = 0; y < height; y++) {
			for(int i = 0; i < bitmaps.size(); i++)
				bitmaps.get(i).getPixels(rows[i], 0, width, 0, y, width, 1);
			for(int x = 0; x < width; x++) {
				double r = 0, g = 0, b = 0, total = 0;
				for(int[] row : rows) {
					int c = row[x];
					// Weighted by integer luma in 299/587/114 parts per thousand, which stays in
					// 0..255.
					double weight = wellExposedness((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
					r += weight * Color.red(c);
					g += weight * Color.green(c);
					b += weight * Color.blue(c);
					total += weight;
				}
				out[x] = Color.rgb((int) Math.round(r / total), (int) Math.round(g / total), (int) Math.round(b / total));
			}
			result.setPixels(out, 0, width, 0, y, width, 1);
		}
		return result;
	}

	/** Lifts the dark tones; the curve flattens towards white, so highlights keep their values. */
	static int droCurve(int value) {
		// The result stays within 0..255: 0 and 255 map to themselves, 64 becomes 81 and 128
		// becomes 143.
		return value + (int) (0.5 * value * (255 - value) * (255 - value) / (255.0 * 255.0));
	}

	static void applyDro(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int[] row = new int[width];
		for(int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for(int x = 0; x < width; x++) {
				int c = row[x];
				row[x] = Color.argb(Color.alpha(c), droCurve(Color.red(c)), droCurve(Color.green(c)), droCurve(Color.blue(c)));
			}
			bitmap.setPixels(row, 0, width, 0, y, width, 1);
		}
	}

	private static void drawStamp(Bitmap bitmap, List<String> lines, int color) {
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		// The text height is a 24th of the photo height, with a 12 px minimum; a 3000 px photo
		// gets 125.
		paint.setTextSize(Math.max(12, bitmap.getHeight() / 24));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
		// Baselines stack up from the bottom edge: two lines on a 3000 px photo sit at 2812.5 and
		// 2937.5, right-aligned half a line in from the edge.
		float y = bitmap.getHeight() - paint.getTextSize() * (lines.size() - 0.5f);
		for(String line : lines) {
			canvas.drawText(line, bitmap.getWidth() - paint.getTextSize() / 2, y, paint);
			y += paint.getTextSize();
		}
	}
}
