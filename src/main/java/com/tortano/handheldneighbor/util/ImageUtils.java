/*
 * Holds shared xUtils image-loading presets and helpers that convert units to pixels, shrink
 * bitmaps and write a downsampled JPEG copy of an image file to external storage. compressToLimit
 * measures a bitmap by its JPEG size and hands oversized ones to scaleBitmap. saveCompressedImage
 * uses convertDimension to turn its dp targets into pixels before choosing a sample size.
 */
package com.tortano.handheldneighbor.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView.ScaleType;

import com.blzx.luoanda.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.xutils.image.ImageOptions;

public class ImageUtils {

	/**
	 * Circular avatar preset: the default head icon shows while loading and on failure, and the
	 * image is center-cropped.
	 */
	public static ImageOptions avatarOptions = new ImageOptions.Builder()
			.setFailureDrawableId(R.drawable.default_head_icon)
			.setUseMemCache(true)
			.setLoadingDrawableId(R.drawable.default_head_icon)
			.setCircular(true).setImageScaleType(ScaleType.CENTER_CROP).build();
	public static ImageOptions loadingOptions = new ImageOptions.Builder()
			.setFailureDrawableId(R.drawable.default_load)
			.setUseMemCache(true).setIgnoreGif(false)
			.setLoadingDrawableId(R.drawable.default_load)
			.setImageScaleType(ScaleType.CENTER_CROP).build();

	/**
	 * Kept as an unbuilt Builder, unlike the other presets, so users must call build() themselves;
	 * corners are rounded with radius 15.
	 */
	public static ImageOptions.Builder roundedOptions = new ImageOptions.Builder()
			.setFailureDrawableId(R.drawable.default_load)
			.setUseMemCache(true).setIgnoreGif(false).setSquare(true)
			.setLoadingDrawableId(R.drawable.default_load).setAutoRotate(true)
			.setRadius(15);
	public static ImageOptions surpriseOptions = new ImageOptions.Builder()
			.setFailureDrawableId(R.drawable.opensurprise)
			.setUseMemCache(true).setIgnoreGif(false)
			.setLoadingDrawableId(R.drawable.opensurprise)
			.setImageScaleType(ScaleType.CENTER_CROP).setSquare(true).build();

	/**
	 * With no context the system resources are used, which carry the system display metrics. For
	 * example, 160 dp at density 2 yields 320 px.
	 */
	public static float convertDimension(Context context, int unit, float size) {
		Resources resources = null;
		if (context == null) {
			resources = Resources.getSystem();
		} else {
			resources = context.getResources();
		}
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(unit, size, metrics);
	}

	public static Bitmap compressToLimit(Bitmap bitmap) {
		Bitmap newBitmap = bitmap;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		// Size is measured as a quality-100 JPEG and truncated to whole kilobytes.
		long sizeKb = os.toByteArray().length / 1024;
		if (sizeKb > 300) {
			// Dividing each side by the square root of the ratio divides the pixel count by the
			// ratio: 1200 KB gives ratio 4, so both sides are halved, aiming near 300 KB.
			double ratio = sizeKb / 300.0;
			newBitmap = scaleBitmap(bitmap, bitmap.getWidth() / Math.sqrt(ratio),
					bitmap.getHeight() / Math.sqrt(ratio));
		}
		return newBitmap;
	}

	public static Bitmap scaleBitmap(Bitmap origin, double newWidth,
			double newHeight) {
		int height = origin.getHeight();
		int width = origin.getWidth();
		// Scale factors are target size over current size, so the returned bitmap has about the
		// requested dimensions.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
		System.gc();
		return newBM;
	}

	/**
	 * 获取压缩后的图片文件
	 */
	public static File saveCompressedImage(Context context, String filePath) {

		try {
			int height = 200;
			int width = 160;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are decoded.
			Bitmap bm = BitmapFactory.decodeFile(filePath, options);
			int h = options.outHeight;
			int w = options.outWidth;

			// The 160 by 200 dp box becomes pixels for the current screen density.
			float scaledWidth = convertDimension(context,
					TypedValue.COMPLEX_UNIT_DIP, width);
			float scaledHeight = convertDimension(context,
					TypedValue.COMPLEX_UNIT_DIP, height);

			// The longer side is divided by its target in pixels, and the result is doubled. For
			// example, 3000x4000 at density 2 targets 400 px: 4000/400 = 10, so sampleSize is 20. The
			// decoder rounds this down to a power of two, 16.
			int sampleSize = 0;
			// Portrait images are sized by height and all others by width, and only when that side
			// exceeds its target.
			if (w < h && h > scaledHeight) {
				sampleSize = (int) (options.outHeight / scaledHeight);
				sampleSize = sampleSize * 2;
			} else if (w >= h && w > scaledWidth) {
				sampleSize = (int) (options.outWidth / scaledWidth);
				sampleSize = sampleSize * 2;
			}

			// An image already within its target leaves sampleSize at 0, so it is decoded at full size.
			if (sampleSize <= 0) {
				sampleSize = 1;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(filePath, options);

			String dateStr = String.valueOf(System.currentTimeMillis());
			// Files go under the external storage root, then the app name, then updateImage, named
			// by the current time in milliseconds.
			String path = Environment.getExternalStorageDirectory().getPath()
					+ "/";
			path += context.getString(R.string.app_name);
			path += "/" + "updateImage";

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			path += "/" + dateStr + ".jpg";
			File localFile = new File(path);

			if (!dir.exists()) {
				dir.mkdirs();
			} else if (localFile.exists()) {
				localFile.delete();
			}

			try (FileOutputStream fos = new FileOutputStream(localFile)) {
				// Written as JPEG at quality 50. The bitmap is recycled after writing, and the
				// file is returned only when this block succeeds.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				bm.recycle();
				return localFile;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		// Any exception or out-of-memory error along the way ends with null instead of a file.
		return null;
	}

	/**
	 * 把图片压缩为PNG字节
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		// PNG is lossless, so the quality value 100 has no effect on the output.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		return output.toByteArray();
	}
}
