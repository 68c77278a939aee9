/*
 * Shows one image full screen with a thumbnail strip of the other images in its folder, and
 * supports panning, double-tap zoom and swiping between images. onCreate resolves the launch URI.
 * For a local or remote file, a background task lists its folder, keeps files with an image MIME
 * type, sorts them and hands them to the adapter. Any other URI is decoded once and shown without
 * a strip. Selecting a thumbnail loads the full bitmap, either inline or on a worker thread that
 * posts MSG_DISPLAY_IMAGE back through the handler. Showing the controls schedules a
 * MSG_HIDE_CONTROLS message six seconds later, so each touch pushes the hide deadline back.
 */
package com.draravel.fm.pro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.core.ImageLoader;
import com.draravel.fm.core.MediaAPI;
import com.draravel.fm.core.PropertiesHelper;
import com.draravel.fm.core.SortHelper;
import com.draravel.fm.core.StaticHandler;
import com.draravel.fm.dialog.DummyProgressDialog;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.view.NonFlingGallery;
import com.draravel.fm.view.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageGallery extends BaseActivity implements StaticHandler.MessageHandler {

	private NonFlingGallery gallery;
	private ImageAdapter adapter;
	private ImageLoader imageLoader;
	private TouchImageView imageView;
	/**
	 * Handles flings and drags through GestureListener; the double-tap listener is attached in
	 * onCreate.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureListener());

	/**
	 * Adapter position whose thumbnail has the selected frame, so that frame can be reset when the
	 * selection moves; getView also sets it.
	 */
	private int lastSelectedIndex;
	private TextView titleView;
	private TextView nameView;
	/**
	 * Stays null until the folder listing finishes; while it is null, displayControls refuses to
	 * show the controls and updateTitle leaves the title alone.
	 */
	private String folderName = null;
	private int totalCount = 0;

	private TimerTask task;
	private Timer timer = new Timer(true);

	private static final int INTERVAL = 6000;

	/**
	 * Null until the first decision, so the first displayControls call always applies and
	 * animates.
	 */
	private Boolean displayControls;

	/**
	 * True when the URI is a remote file; this hides the strip and skips thumbnail loading.
	 */
	private boolean remoteFiles = false;

	private Dialog progressDialog;

	// check whether the device uses multi touch or not.
	private static Method getPointerCountMethod;

	static {
		try {
			// When the lookup fails, getPointerCount treats every event as a single pointer.
			getPointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
		} catch (Exception e) {
			getPointerCountMethod = null;
		}
	}

	private static final int MSG_HIDE_CONTROLS = 1;
	private static final int MSG_DISPLAY_IMAGE = 2;

	private static final int PREVIEW_SIZE = 72;

	/**
	 * Routes messages from the timer and the loader thread back to handleMessage.
	 */
	private Handler handler = new StaticHandler(this);

	private enum Direction {
		PREV, NEXT
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_HIDE_CONTROLS) {
			displayControls(false);
		} else if (msg.what == MSG_DISPLAY_IMAGE) {
			// The dialog was shown before the worker thread started; a null bitmap ends in the
			// failure toast.
			dismissProgressDialog();
			displayImage((Bitmap) msg.obj);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_gallery);

		imageLoader = new ImageLoader(this, 70);

		imageView = (TouchImageView) findViewById(R.id.switcher);

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Shows the controls and restarts the hide timer; returning false leaves the event
				// unconsumed.
				displayControls(true);
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoom is only toggled once an image is loaded.
				if (imageView.getDrawable() != null) {
					imageView.onDoubleTap();

				}
				return true;
			}
		});

		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		gallery = (NonFlingGallery) findViewById(R.id.gallery);
		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemSelectedListener2(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				IFileWrapper file = (IFileWrapper) parent.getItemAtPosition(position);
				// getChildAt indexes visible children, so the adapter position is offset by the
				// first visible position; for example, position 7 with first visible 5 gives child
				// 2. Off-screen views come back null and are skipped.
				View lastSelectedView = parent.getChildAt(lastSelectedIndex - gallery.getFirstVisiblePosition());
				if (lastSelectedView != null) {
					lastSelectedView.setBackgroundResource(R.drawable.frame_unselected);
				}
				if (view != null) {
					view.setBackgroundResource(R.drawable.frame_selected);
				}

				lastSelectedIndex = position;

				updateTitle(position, (file == null) ? null : file.getName());
				// Refreshes the controls only when they are already showing, which restarts their
				// hide timer instead of popping them up on every selection.
				if (displayControls != null && displayControls) {
					displayControls(true);
				}
				// Every selection reloads the full-size image.
				displayImage(new ImageLoader.FileInputStreamProvider(file));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gallery.setOnScrollListener(new NonFlingGallery.OnScrollListener() {
			@Override
			public void onScroll() {
				// extend the title bar time
				displayControls(true);
			}
		});

		titleView = (TextView) findViewById(R.id.text);
		nameView = (TextView) findViewById(R.id.name);

		Uri uri = getIntent().getData();

		if (uri != null) {

			// A content URI is mapped to a file through the media store so its folder can be
			// listed; if no file is found, the URI stays as is.
			if ("content".equals(uri.getScheme())) {
				File file = MediaAPI.fileFromImageUri(getContentResolver(), uri.getLastPathSegment());
				if (file != null) {
					uri = Uri.fromFile(file);
				}
			}

			remoteFiles = PropertiesHelper.isRemoteFile(uri.toString());

			if ("file".equals(uri.getScheme()) || remoteFiles) {
				// Marks the controls as showing without animating, so later displayControls(true)
				// calls only restart the hide timer.
				displayControls = true;

				IFileWrapper wrapper = remoteFiles ? FileHelper.toFile(this, uri.toString()) : FileHelper.toFile(this, uri.getPath());

				if (remoteFiles) {
					// Remote folders get no thumbnail strip.
					gallery.setVisibility(View.INVISIBLE);
				}

				new AsyncTask<IFileWrapper, Void, List<IFileWrapper>>() {

					private IFileWrapper file;
					private IFileWrapper parentFile;

					@Override
					protected List<IFileWrapper> doInBackground(IFileWrapper... params) {
						file = params[0];
						// A file without a parent yields an empty list, and onPostExecute then
						// shows the image alone.
						parentFile = file.getParentFile();
						if (parentFile != null) {
							return parseImageFiles(parentFile);
						} else
							return Collections.emptyList();
					}

					private List<IFileWrapper> parseImageFiles(IFileWrapper parent) {
						List<IFileWrapper> files = new ArrayList<IFileWrapper>();
						IFileWrapper[] children = parent.listFiles();
						for (IFileWrapper file : children) {
							if (!file.isDirectory()) {
								String ext = PropertiesHelper.getFileExtension(file);

								String mime = PropertiesHelper.getMimeTypeFromExtension(ext);
								// Keeps only files whose extension maps to an image/ MIME type.
								if (mime != null && mime.startsWith("image/")) {
									files.add(file);
								}
							}
						}

						try {
							// If sorting throws, the listing order is kept.
							Collections.sort(files, SortHelper.getComparator(ImageGallery.this));
						} catch (Exception e) {
							// ignore the exception
						}

						return files;
					}

					@Override
					protected void onPreExecute() {
						showProgressDialog();
					}

					@Override
					protected void onPostExecute(List<IFileWrapper> files) {
						dismissProgressDialog();
						// Nothing in this branch loads the image directly; it relies on the
						// strip's selection listener after setSelection.
						if (parentFile != null) {
							folderName = parentFile.getName();

							totalCount = files.size();
							adapter.setInput(files);
							adapter.notifyDataSetChanged();

							// Returns -1 when the file is not in the filtered listing, and the
							// title then reads "(0/N)" because index + 1 is 0.
							int index = files.indexOf(file);
							if (index != -1) {
								gallery.setSelection(index);
							}

							updateTitle(index, (file == null) ? null : file.getName());
						} else {
							// With no parent, folderName stays null, so the controls remain
							// hidden.
							displayControls(false);
							displayImage(new ImageLoader.FileInputStreamProvider(file));
						}
					}
				}.execute(wrapper);

			} else {
				// Schemes other than file, and non-remote URIs, are streamed through the content
				// resolver with the progress dialog shown.
				displayControls(false);
				displayImage(new UriInputStreamProvider(uri));
			}

		}

	}

	private void displayImage(final ImageLoader.InputStreamProvider provider) {
		// Releases the current image before the next one is loaded.
		imageView.recycleImage();

		// Providers that ask for progress are decoded on a new thread and delivered through the
		// handler; the others decode on the calling thread.
		if (provider.displayProgress()) {
			showProgressDialog();
			new Thread() {
				public void run() {
					Message message = new Message();
					message.what = MSG_DISPLAY_IMAGE;

					try {
						message.obj = imageLoader.loadBitmap(provider);
					} catch (Throwable e) {
						message.obj = null;
					}
					handler.sendMessage(message);
				}
			}.start();
		} else {
			Bitmap bitmap = null;
			try {
				bitmap = imageLoader.loadBitmap(provider);
			} catch (Throwable e) {
				bitmap = null;
			}

			displayImage(bitmap);
		}
	}

	private void displayImage(Bitmap bmp) {
		// A null bitmap means the load failed.
		if (bmp == null) {
			Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_LONG).show();
			imageView.setImageDrawable(null);

			System.gc();
		} else {
			Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			imageView.startAnimation(fadeOut);

			if (bmp != null) {
				imageView.setImageDrawable(new BitmapDrawable(getResources(), bmp));
			}

			Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			imageView.startAnimation(fadeIn);
		}
	}

	private void displayControls(boolean display) {
		// Showing needs a folder listing, but hiding is always allowed, so a single image opened
		// without a folder never shows controls.
		if (folderName != null || display == false) {

			if (display == true) {
				// Every show request restarts the timer, even when the controls are already
				// visible; this is how scrolling extends the time the bar stays up.
				launchNewHideTask();
			}

			// Only a change of state animates; repeated requests for the same state skip the
			// animation.
			if (displayControls == null || !displayControls.equals(display)) {
				displayControls = display;

				// hide the controls no matter what
				if (!display) {
					gallery.setVisibility(View.INVISIBLE);
					titleView.setVisibility(View.INVISIBLE);
					nameView.setVisibility(View.INVISIBLE);
				}

				// animate
				Animation animation;
				if (display) {
					animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				} else {
					animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				}

				if (!remoteFiles) {
					gallery.startAnimation(animation);
				}
				titleView.startAnimation(animation);
				nameView.startAnimation(animation);

				// display if requested
				if (display) {
					// we don't have gallery for remote file
					if (!remoteFiles) {
						gallery.setVisibility(View.VISIBLE);
					}
					titleView.setVisibility(View.VISIBLE);
					nameView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void launchNewHideTask() {
		// Cancels the previous task so only one hide is ever pending.
		if (task != null)
			task.cancel();

		task = new TimerTask() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSG_HIDE_CONTROLS;
				handler.sendMessage(msg);
			}
		};

		try {
			// Scheduling throws once the timer is cancelled in onDestroy; that case is ignored.
			timer.schedule(task, INTERVAL);

		} catch (Throwable e) {
			// ignore
		}
	}

	// update the text on the title and name bar
	private void updateTitle(int index, String name) {
		if (folderName != null) {
			// For example, folder "Camera" at index 2 of 10 gives "Camera (3/10)".
			titleView.setText(folderName + " (" + (index + 1) + "/" + totalCount + ")");
		}

		if (name != null) {
			nameView.setText(name);
		} else {
			nameView.setText("");
		}
	}

	// change the image to the previous or to the next one
	private void changeImage(Direction direction) {
		if (direction == Direction.PREV) {
			// PREV stops at position 0 and NEXT stops at count - 1; on an empty strip neither
			// bound passes.
			int toSelected = gallery.getSelectedItemPosition() - 1;
			if (toSelected >= 0 && gallery.getCount() > 0) {
				gallery.setSelection(toSelected);
			}
		} else if (direction == Direction.NEXT) {
			int toSelected = gallery.getSelectedItemPosition() + 1;
			if (toSelected <= gallery.getCount() - 1) {
				gallery.setSelection(toSelected);
			}
		}
	}

	/**
	 * Backs the strip with the folder listing; each thumbnail is a square of PREVIEW_SIZE
	 * density-independent pixels.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;

		// the size to measure the frame, with the unit of pixel
		private int standardSize;

		private List<IFileWrapper> files = Collections.emptyList();

		public void setInput(List<IFileWrapper> files) {
			this.files = files;
		}

		public ImageAdapter(Context c) {
			mContext = c;
			// Converts 72 dp to pixels; for example, a density of 2.0 gives 144 px.
			standardSize = Math.round(PREVIEW_SIZE * c.getResources().getDisplayMetrics().density);
		}

		public int getCount() {
			return files.size();
		}

		public IFileWrapper getItem(int position) {
			return files.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Reuses a recycled ImageView when one is offered; only new views get layout params.
			if (convertView instanceof ImageView) {
				imageView = (ImageView) convertView;
			} else {
				imageView = new ImageView(mContext);
				imageView.setAdjustViewBounds(false);
				imageView.setLayoutParams(new Gallery.LayoutParams(standardSize, standardSize));
			}

			// Keeps the frame and lastSelectedIndex in step, so onItemSelected can clear this
			// frame later.
			if (position == gallery.getSelectionPosition()) {
				imageView.setBackgroundResource(R.drawable.frame_selected);
				lastSelectedIndex = position;
			} else {
				imageView.setBackgroundResource(R.drawable.frame_unselected);
			}

			// The placeholder stays for remote files, and for local files until the loader sets
			// the thumbnail.
			imageView.setImageResource(R.drawable.x_image);
			if (!remoteFiles && imageLoader != null) {
				IFileWrapper file = getItem(position);
				imageLoader.displayImage(file, imageView);
			}

			return imageView;
		}
	}

	/**
	 * Swipes change the image only when the whole image fits in the view; otherwise a drag pans
	 * the image.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (canFling()) {
				// A leftward swipe of more than 120 px at over 200 px/s goes to the next image;
				// for example, x moving from 400 to 250 gives 150 and qualifies.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					changeImage(Direction.NEXT);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					changeImage(Direction.PREV);
				} else {
					return false;
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (canFling()) {
				return false;
			}

			// Drags with more than one pointer are not panned here.
			if (getPointerCount(e1) != 1) {
				return false;
			}

			if (getPointerCount(e2) != 1) {
				return false;
			}

			// GestureDetector reports the distance as previous minus current, so subtracting it
			// moves the bounds with the finger; a 10 px move to the right gives -10 and shifts the
			// bounds by +10.
			int dx = Math.round(distanceX);
			int dy = Math.round(distanceY);

			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				Rect old = drawable.getBounds();

				Rect newRect = new Rect(old.left - dx, old.top - dy, old.right - dx, old.bottom - dy);

				imageView.adjustRect(newRect);

				drawable.setBounds(newRect);
				imageView.invalidate();
			}

			return true;
		}

		private boolean canFling() {
			if (imageView.getDrawable() != null) {
				int viewWidth = imageView.getWidth();
				int viewHeight = imageView.getHeight();

				int drawableWidth = imageView.getDrawable().getBounds().width();
				int drawableHeight = imageView.getDrawable().getBounds().height();

				// The +1 allows for rounding, so a 1081 px wide image in a 1080 px view still
				// counts as fitting.
				if (drawableWidth <= viewWidth + 1 && drawableHeight <= viewHeight + 1) {
					return true;
				} else {
					return false;
				}
			} else {
				// With no image loaded, swipes may still change the selection.
				return true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		dismissProgressDialog();
		imageView.recycleImage();
		imageView.setImageDrawable(null);
		if (imageLoader != null) {
			imageLoader.destroy();
			imageLoader = null;
		}
		// After cancel, pending hide tasks do not run, and later schedule calls fall into the
		// ignored exception.
		timer.cancel();
		timer.purge();
		super.onDestroy();
		System.gc();
	}

	/**
	 * Opens the URI through the content resolver and always asks for progress, so it is decoded
	 * off the calling thread.
	 */
	private class UriInputStreamProvider implements ImageLoader.InputStreamProvider {
		private Uri uri;

		public UriInputStreamProvider(Uri uri) {
			this.uri = uri;
		}

		@Override
		public InputStream openInputStream() throws IOException {
			return getContentResolver().openInputStream(uri);
		}

		@Override
		public boolean displayProgress() {
			return true;
		}

		@Override
		public Object getContent() {
			return uri;
		}
	}

	public Dialog showProgressDialog() {
		try {
			// The dialog is created once and reused; failures are ignored, so this may return
			// null.
			if (progressDialog == null) {
				progressDialog = new DummyProgressDialog(this);
			}
			progressDialog.show();
		} catch (Throwable e) {
			// ignore
		}

		return progressDialog;
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Throwable e) {
			// ignore
		}
	}

	/**
	 * Returns 1 when the reflective method is missing or the call fails.
	 */
	private int getPointerCount(MotionEvent event) {
		if (getPointerCountMethod != null) {
			try {
				return (Integer) getPointerCountMethod.invoke(event);
			} catch (Exception e) {
				return 1;
			}
		} else {
			return 1;
		}
	}
}
