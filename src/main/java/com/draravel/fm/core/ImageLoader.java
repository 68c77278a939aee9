/*
 * Loads small thumbnails for file list rows, and full-size bitmaps on demand through loadBitmap.
 * displayImage serves a bitmap from the memory LRU cache when it can. Otherwise it tags the
 * ImageView with the path and queues a request for one background LoaderThread. That thread builds
 * a Drawable from one of these sources: an APK icon, a JPEG thumbnail saved on disk, a media store
 * thumbnail, a video frame, or the wrapper's thumbnail stream. It caches the bitmap and posts a
 * BitmapDisplayer to the UI thread, which applies the image only if the view's tag still equals
 * the path. The queue's list is both the lock and the wait/notify monitor, and destroy sets a flag
 * under that lock so the thread leaves its loop.
 */
package com.draravel.fm.core;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.widget.ImageView;

import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.RarEntryWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.LinkedList;

public class ImageLoader {

	/**
	 * Upper bound in pixels for the longest side in loadBitmap; only the gallery constructor
	 * scales it by density.
	 */
	private static final int MAX_SIZE = 1920;
	/**
	 * Thumbnail side in dp; the constructors multiply it by density, e.g. 32 at density 1.5 gives
	 * 48 px.
	 */
	private static final int DEFAULT_SIZE = 32;

	// MD5 digest of this loader's thread, created lazily
	private MessageDigest md5;

	/**
	 * Asks the media store only for the thumbnail's file path column.
	 */
	private static final String[] THUMBNAILS_PROJECTION = { Images.Thumbnails.DATA };

	/**
	 * Pending requests; its list also guards itself and is the monitor LoaderThread waits on.
	 */
	private ImageQueue imageQueue = new ImageQueue();

	private Activity context;

	private float standardSize = DEFAULT_SIZE;

	private float maxSize = MAX_SIZE;

	/**
	 * True only through the sized constructor; adds "_large" to disk cache keys, turns off video
	 * thumbnails and skips MICRO media store thumbnails.
	 */
	private boolean galleryMode = false;

	/**
	 * Written under the queue lock and read by LoaderThread to end its loop.
	 */
	private boolean destroyed = false;

	public ImageLoader(Activity context) {
		this.context = context;
		standardSize = DEFAULT_SIZE * context.getResources().getDisplayMetrics().density;
		galleryMode = false;
	}

	public ImageLoader(Activity context, int size) {
		this.context = context;
		standardSize = size * context.getResources().getDisplayMetrics().density;
		// In gallery mode the bound grows with density, e.g. 1920 * 2 = 3840 px.
		maxSize = MAX_SIZE * context.getResources().getDisplayMetrics().density;
		galleryMode = true;
	}

	private LruCache<String, Bitmap> imageCache;

	/**
	 * Created on first use with a budget in kilobytes, e.g. a 64 MB heap gives 65536 KB and a
	 * cache of 8192 KB.
	 */
	private LruCache<String, Bitmap> getImageCache() {
		if (imageCache == null) {
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize;
			if (maxMemory == 0) {
				cacheSize = 2048; // just a small value
			} else {
				// Use 1/8th of the available memory for this memory cache.
				cacheSize = maxMemory / 8;
			}

			imageCache = new LruCache<String, Bitmap>(cacheSize) {

				// Example: a 64x64 ARGB_8888 bitmap is 256 row bytes * 64 / 1024 = 16 KB; integer
				// division counts a bitmap under 1 KB as zero.
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return value.getRowBytes() * value.getHeight() / 1024;
				}
			};
		}

		return imageCache;
	}

	/**
	 * APKs count only when backed by a local File, and this is checked before the MIME type, so an
	 * unknown type does not block them. Images always count. Videos count only outside gallery
	 * mode, on API 8 or later, and for local files.
	 */
	private boolean shouldDisplay(IFileWrapper file) {
		if (file == null) {
			return false;
		}

		String ext = PropertiesHelper.getFileExtension(file);
		if (ext == null || ext.length() == 0) {
			return false;
		}

		String mimeType = PropertiesHelper.getMimeTypeFromExtension(ext);

		if ("apk".equals(ext) && file.getContent() instanceof File) {
			return true;
		}

		if (mimeType == null) {
			return false;
		}

		if (mimeType.startsWith("image/")) {
			return true;
		}

		if (!galleryMode && Constants.API_LEVEL >= 8 && mimeType.startsWith("video/")) {
			if (!(file.getContent() instanceof File)) {
				return false;
			}
			return true;
		}

		return false;
	}

	public synchronized void displayImage(IFileWrapper file, ImageView imageView) {
		// Clearing the tag first makes the loader and BitmapDisplayer discard any result still in
		// flight for this view. If shouldDisplay fails, the view keeps its old drawable with a
		// null tag.
		imageView.setTag(null);
		if (shouldDisplay(file)) {

			final String path = file.getPath();

			// clean up the old image to load
			synchronized (imageQueue.imagesToLoad) {
				// Drops earlier requests for the same recycled view so it cannot receive an older
				// path's image.
				imageQueue.clean(imageView);
			}

			Bitmap bitmap = getImageCache().get(path);
			if (bitmap != null) {
				imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			} else {
				// The tag is set before queuing so the loader can check that the view still wants
				// this path.
				imageView.setTag(path);
				displayImageAsync(path, file, imageView);
			}
		}
	}

	private LoaderThread loaderThread;

	/**
	 * Starts the single loader thread on the first cache miss, at slightly below normal priority.
	 */
	private void displayImageAsync(String path, IFileWrapper file, ImageView imageView) {
		if (loaderThread == null) {
			loaderThread = new LoaderThread();
			loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
			loaderThread.start();
		}

		ImageToLoad p = new ImageToLoad(path, file, imageView);
		synchronized (imageQueue.imagesToLoad) {
			imageQueue.imagesToLoad.offer(p);
			// Wakes LoaderThread if it is waiting for an empty queue to fill.
			imageQueue.imagesToLoad.notifyAll();
		}
	}

	/**
	 * Empties the queue and the memory cache; disk thumbnails stay and the loader thread keeps
	 * running.
	 */
	public synchronized void reset() {
		synchronized (imageQueue.imagesToLoad) {
			imageQueue.imagesToLoad.clear();
		}
		getImageCache().evictAll();
	}

	public synchronized void destroy() {
		reset();

		try {
			synchronized (imageQueue.imagesToLoad) {
				// Set under the lock and followed by notifyAll so a waiting loader wakes, sees the
				// flag and exits.
				this.destroyed = true;
				imageQueue.imagesToLoad.notifyAll();
			}
		} catch (Throwable e) {

		}
	}

	class ImageQueue {
		private LinkedList<ImageToLoad> imagesToLoad = new LinkedList<ImageToLoad>();

		/**
		 * The index advances only when nothing was removed, because remove shifts later items
		 * down. Callers hold the imagesToLoad lock.
		 */
		public void clean(ImageView image) {
			for (int i = 0; i < imagesToLoad.size();) {
				if (imagesToLoad.get(i).imageView == image) {
					imagesToLoad.remove(i);
				} else {
					++i;
				}
			}
		}
	}

	private class ImageToLoad {
		public String path;
		public ImageView imageView;
		public IFileWrapper file;

		public ImageToLoad(String path, IFileWrapper file, ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
			this.file = file;
		}
	}

	class LoaderThread extends Thread {
		public LoaderThread() {
			super("Image Loader Thread");
		}

		/**
		 * Takes one request per pass. Directories and RAR entries yield no drawable, so their view
		 * keeps its current image.
		 */
		public void run() {
			try {
				while (true) {
					// thread waits until there are images to load
					synchronized (imageQueue.imagesToLoad) {
						// Looping rather than waiting once handles spurious wakeups; it ends when
						// work arrives or destroy is called.
						while (imageQueue.imagesToLoad.size() == 0 && !destroyed) {
							imageQueue.imagesToLoad.wait();
						}
					}

					if (destroyed) {
						break;
					}
					// The size is read outside the lock, so poll may still return null; that case
					// leaves drawable null and the pass continues.
					if (imageQueue.imagesToLoad.size() != 0) {
						ImageToLoad toLoad;
						synchronized (imageQueue.imagesToLoad) {
							toLoad = imageQueue.imagesToLoad.poll();
						}

						Drawable drawable = null;

						if (toLoad != null && toLoad.path != null) {
							IFileWrapper file = toLoad.file;

							if (file != null && file.isDirectory()) {
								drawable = null;
							} else if (file instanceof RarEntryWrapper) {
								drawable = null;
							} else if (toLoad.path.endsWith(".apk")) {
								if (file != null && file.getContent() instanceof File) {
									try {
										PackageInfo pkgInfo = context
												.getPackageManager()
												.getPackageArchiveInfo(toLoad.path, 0);
										if (pkgInfo != null) {
											// Pointing both source dirs at the archive lets the
											// package manager load the icon from that file.
											pkgInfo.applicationInfo.sourceDir = toLoad.path;
											pkgInfo.applicationInfo.publicSourceDir = toLoad.path;
											drawable = context
													.getPackageManager()
													.getApplicationIcon(pkgInfo.applicationInfo);
										}
									} catch (Throwable e) {
										Log.e("com.draravel.fm", "Error when read archive file: "
												+ toLoad.path, e);
									}
								}
							} else {
								String fileName = null;
								if (file != null) {
									// Disk cache key: MD5 hex of path, "_", last-modified time and
									// "_large" in gallery mode, so an edited file or a mode change
									// gets a new name. Example: "/sdcard/a.jpg_1234" hashes to 32
									// hex digits.
									StringBuilder builder = new StringBuilder();
									builder.append(toLoad.path).append("_")
											.append(file.lastModified())
											.append(galleryMode ? "_large" : "");
									fileName = md5(builder.toString());
								}

								drawable = createThumbnailFromCache(toLoad, fileName);

								if (drawable == null) {
									drawable = createThumbnailFromScratch(toLoad, fileName);
								}
							}

							// Releases the wrapper once this request is done.
							toLoad.file = null;
						}

						if (drawable == null) {
							continue;
						}

						// Caches and posts only when the view still shows this path; a result for
						// a rebound view is dropped and not cached.
						if (toLoad.path.equals(toLoad.imageView.getTag())) {
							if (drawable instanceof BitmapDrawable) {
								if (((BitmapDrawable) drawable).getBitmap() != null) {
									getImageCache().put(toLoad.path,
											((BitmapDrawable) drawable).getBitmap());
								}
							}
							BitmapDisplayer bd = new BitmapDisplayer(drawable, toLoad.imageView,
									toLoad.path);
							// Views change on the UI thread, and BitmapDisplayer checks the tag
							// again because the view may be rebound before it runs.
							context.runOnUiThread(bd);
						}
					}

				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Decodes a JPEG saved earlier and updates its modified time on each hit. Any failure,
		 * including out-of-memory, returns null so the caller builds from scratch.
		 */
		private Drawable createThumbnailFromCache(ImageToLoad toLoad, String fileName) {
			Drawable drawable = null;

			try {
				File thumbnailsDir = FileHelper.getThumbnailsFolder();
				File file = new File(thumbnailsDir, fileName);
				if (file.exists()) {

					Bitmap bitmap = null;
					try {
						bitmap = BitmapFactory.decodeFile(file.getPath());
					} catch (OutOfMemoryError e) {
						System.gc();
					}

					if (bitmap != null) {
						file.setLastModified(System.currentTimeMillis());
						drawable = new BitmapDrawable(context.getResources(), bitmap);
					}

				}
			} catch (Throwable e) {
			}

			return drawable;
		}

		/**
		 * For a local video it takes a frame and returns null without fallback if none is made.
		 * For another local file it prefers the media store thumbnail, otherwise the file itself.
		 * When neither gives a bitmap, it uses the wrapper's thumbnail stream. Media store results
		 * are not saved to disk.
		 */
		private Drawable createThumbnailFromScratch(ImageToLoad toLoad, String fileName) {
			Drawable drawable = null;

			Bitmap bitmap = null;
			InputStream input = null;
			BitmapFactory.Options opts = null;

			// only thumbnails not taken from the media store are saved to disk
			boolean useCached = true;

			try {
				IFileWrapper file = toLoad.file;
				if (file.getContent() instanceof File) {
					String ext = PropertiesHelper.getFileExtension(file);
					String mimeType = PropertiesHelper.getMimeTypeFromExtension(ext);

					if (mimeType != null && mimeType.startsWith("video/")) {
						bitmap = createVideoThumbnail(file.getPath());
						if (bitmap == null) {
							return null;
						}
					} else {
						String imagePath = queryThumbnailPath((File) file.getContent());
						if (imagePath != null) {
							useCached = false;
						} else {
							imagePath = file.getPath();
						}

						opts = new BitmapFactory.Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imagePath, opts);
						// Example: a 4000x3000 image with standardSize 64 gives ceil(4000 / 64) =
						// 63, which the decoder rounds down to a power of two, 32, giving about
						// 125x94.
						opts.inSampleSize = computeSampleSize(opts, standardSize);

						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeFile(imagePath, opts);
					}
				}

				if (bitmap == null) {
					opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					input = file.openThumbnailStream(galleryMode);
					if (input != null) {
						byte[] bytes = readStream(input);
						BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
						opts.inSampleSize = computeSampleSize(opts, standardSize);

						opts.inJustDecodeBounds = false;
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
					}
				}

				// Zero-sized bitmaps are rejected.
				if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0) {
					drawable = new BitmapDrawable(context.getResources(), bitmap);

					if (useCached && fileName != null) {
						this.saveThumbnail(fileName, bitmap);
					}
				}
			} catch (Throwable e) {
				Log.e("com.draravel.fm", "Error when load image", e);
				drawable = null;

				if (e instanceof OutOfMemoryError) {
					System.gc();
				}
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
			}

			return drawable;
		}

		/**
		 * Writes JPEG at quality 80; on an IOException the file is deleted so no partial file
		 * stays under the cache name.
		 */
		private void saveThumbnail(String fileName, Bitmap bitmap) {
			File thumbnailsDir = FileHelper.getThumbnailsFolder();
			if (!thumbnailsDir.exists()) {
				thumbnailsDir.mkdirs();
			}

			File file = new File(thumbnailsDir, fileName);
			OutputStream output = null;
			try {
				file.createNewFile();
				output = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
			} catch (IOException e) {
				file.delete();
			} finally {
				if (output != null) {
					try {
						output.close();
					} catch (Throwable e) {
					}
				}
			}
		}

		/**
		 * First finds the media row whose DATA equals the path; sqlEscapeString quotes the path so
		 * quotes in names cannot break the clause. Then it asks for that row's thumbnail path, or
		 * returns null if the file is not indexed or has no thumbnail.
		 */
		private String queryThumbnailPath(File imageFile) {
			String thumbnailPath = null;
			String id = null;

			String where = Images.Media.DATA + "="
					+ DatabaseUtils.sqlEscapeString(imageFile.getPath());
			Cursor cursor = Images.Media.query(context.getContentResolver(),
					Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.Media._ID }, where,
					Images.Media._ID);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int colidx = cursor.getColumnIndex(Images.Media._ID);
						id = cursor.getLong(colidx) + "";
					}
				} finally {
					cursor.close();
					cursor = null;
				}
			}

			if (id != null) {
				if (!galleryMode) {
					cursor = Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(),
							Long.valueOf(id), Images.Thumbnails.MICRO_KIND,
							THUMBNAILS_PROJECTION);
					// An empty MICRO result is closed and nulled so the MINI query below runs.
					if (cursor != null && cursor.getCount() == 0) {
						cursor.close();
						cursor = null;
					}
				}

				if (cursor == null) {
					cursor = Images.Thumbnails.queryMiniThumbnail(context.getContentResolver(),
							Long.valueOf(id), Images.Thumbnails.MINI_KIND, THUMBNAILS_PROJECTION);
				}

				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							int colidx = cursor.getColumnIndex(Images.Thumbnails.DATA);
							thumbnailPath = cursor.getString(colidx);
						}
					} finally {
						cursor.close();
						cursor = null;
					}
				}
			}

			return thumbnailPath;
		}

		/**
		 * Runs only on the loader thread, so the one digest is reset and reused rather than
		 * rebuilt. On failure it returns null, which leaves fileName null.
		 */
		private String md5(String source) {
			try {
				if (md5 == null) {
					md5 = MessageDigest.getInstance("MD5");
				} else {
					md5.reset();
				}

				md5.update(source.getBytes(Constants.ENCODING));

				byte[] b = md5.digest();
				int l = b.length;
				StringBuilder sb = new StringBuilder(l << 1);
				for (int i = 0; i < l; i++) {
					// Masking before shifting keeps negative bytes from sign-extending; byte 0x3A
					// becomes "3" then "a".
					sb.append(Character.forDigit((b[i] & 0xf0) >> 4, 16));
					sb.append(Character.forDigit(b[i] & 0xf, 16));
				}
				return sb.toString();
			} catch (Exception e) {
			}

			return null;
		}
	}

	/**
	 * Files above 0x400000 bytes (4,194,304) get a progress display.
	 */
	private static final int MAX_IMAGE_SIZE_WITHOUT_PROGRESS = 0x400000;

	/**
	 * Source for loadBitmap; when getContent returns a File, loadBitmap decodes by path instead of
	 * through the stream.
	 */
	public static interface InputStreamProvider {
		public InputStream openInputStream() throws IOException;

		public boolean displayProgress();

		public Object getContent();
	}

	public static class FileInputStreamProvider implements InputStreamProvider {

		private IFileWrapper file;

		public FileInputStreamProvider(IFileWrapper file) {
			this.file = file;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			return file.openInputStream();
		}

		@Override
		public boolean displayProgress() {
			// Local files need progress only above the threshold; any other content always does.
			if (file.getContent() instanceof File) {
				return ((File) file.getContent()).length() > MAX_IMAGE_SIZE_WITHOUT_PROGRESS;
			} else {
				return true;
			}
		}

		@Override
		public Object getContent() {
			return file.getContent();
		}

	}

	class BitmapDisplayer implements Runnable {

		Drawable drawable;
		String path;
		ImageView imageView;

		public BitmapDisplayer(Drawable d, ImageView i, String p) {
			drawable = d;
			imageView = i;
			path = p;
		}

		/**
		 * Runs on the UI thread; the tag check skips views rebound to another path since posting.
		 */
		public void run() {
			if (drawable != null && path.equals(imageView.getTag())) {
				imageView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Decodes synchronously. It downsamples only when a side exceeds maxSize, e.g. 4000x3000
	 * against 1920 gives ceil(4000 / 1920) = 3. Non-file content is read fully into memory first.
	 * Any error, including out-of-memory, returns null.
	 */
	public Bitmap loadBitmap(InputStreamProvider provider) {
		Bitmap bitmap = null;
		InputStream input = null;
		BitmapFactory.Options opts = null;

		try {
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			if (provider.getContent() instanceof File) {
				String imagePath = ((File) provider.getContent()).getPath();
				BitmapFactory.decodeFile(imagePath, opts);
				if (opts.outHeight > maxSize || opts.outWidth > maxSize) {
					int size = computeSampleSize(opts, maxSize);
					// A fresh Options clears inJustDecodeBounds; left true, the second decode
					// would return no bitmap.
					opts = new BitmapFactory.Options();
					opts.inSampleSize = size;
					bitmap = BitmapFactory.decodeFile(imagePath, opts);
				} else {
					bitmap = BitmapFactory.decodeFile(imagePath);
				}
				input = null;
			} else {
				input = provider.openInputStream();
				if (input != null) {
					byte[] bytes = readStream(input);
					BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
					if (opts.outHeight > maxSize || opts.outWidth > maxSize) {
						int size = computeSampleSize(opts, maxSize);
						opts = new BitmapFactory.Options();
						opts.inSampleSize = size;
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
					} else {
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					}
				}
			}

		} catch (Throwable e) {
			Log.e("com.draravel.fm", "Error when loading image file: ", e);
			// if the error is out of memory, try to cleanup
			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {

				}
			}
		}

		return bitmap;
	}

	/**
	 * Ceiling of the longest side over the target, e.g. 100 px against 64 gives 2; images smaller
	 * than the target give 1 or less, meaning no downsampling.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, float maxSize) {
		double height = options.outHeight;
		double width = options.outWidth;
		double realSize = Math.max(width, height);
		return (int) Math.ceil(realSize / maxSize);
	}

	/**
	 * Buffers the whole stream in memory and leaves closing the input to the caller; closing the
	 * byte stream has no effect.
	 */
	private static byte[] readStream(InputStream inStream) throws IOException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[Constants.BSIZE];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();

		return outStream.toByteArray();
	}

	/**
	 * Looked up once by reflection and kept for all instances, so builds lacking ThumbnailUtils
	 * fail inside the try instead of at class load.
	 */
	private static Method videoThumbnailsAPI = null;

	private Bitmap createVideoThumbnail(String videoPath) {
		Bitmap bitmap = null;

		try {
			if (videoThumbnailsAPI == null) {
				Class<?> klass = Class.forName("android.media.ThumbnailUtils");
				videoThumbnailsAPI = klass.getMethod("createVideoThumbnail", String.class,
						Integer.TYPE);
			}

			// The method is static, hence the null receiver; any failure is logged and null is
			// returned.
			bitmap = (Bitmap) videoThumbnailsAPI.invoke(null, videoPath,
					Images.Thumbnails.MICRO_KIND);

		} catch (Throwable e) {
			Log.e("com.draravel.fm", "API not available: "
					+ "android.media.ThumbnailUtils.createVideoThumbnail()", e);
		}

		return bitmap;
	}

}
