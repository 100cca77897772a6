/*
 * Downloads a document from the URL passed in the launching intent into the app cache, then either
 * shows it as a scrollable, zoomable PDF or offers buttons to save or share it. onCreate rejects
 * URLs that WebsiteConfig.isInternal refuses, builds the toolbar and a status view, then calls
 * startDownload. One single-thread executor does the network, file and page-rendering work, and
 * the main-thread handler posts results back, checking isDestroyed first. Tasks on that executor
 * run one at a time in the order queued. The worker and main thread share localFile, mime, title
 * and protectedPdf.
 */
package com.example.vibranium;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileViewerActivity extends AppCompatActivity {
    
    private String title;
    private String address;
    /**
     * Read from the intent extras; protectedPdf defaults to true and is cleared when the server
     * sends an attachment disposition.
     */
    private boolean protectedPdf;
    
    
	/**
	 * Downloads, copies, page renders, renderer close and file deletion all queue here, so none of
	 * them overlap.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinearLayout layout;
	private LinearLayout toolbar;
	private TextView status;
	/**
	 * Set on the main thread only after a download succeeds; save, share and onDestroy read it.
	 */
	private File localFile;
	/**
	 * Replaced by the response Content-Type during download and used as the share intent's type.
	 */
	private String mime = "application/octet-stream";
	private PdfSurface surface;
	/**
	 * Opens the system create-document picker, seeded with the name passed to launch, then copies
	 * the cached file there on the worker; a null uri means the user cancelled.
	 */
	private final ActivityResultLauncher<String> saveFile =
    registerForActivityResult(new ActivityResultContracts.CreateDocument("application/octet-stream"), uri -> {
			if (uri == null || localFile == null) return;
			worker.execute(() -> {
				try (InputStream input = new FileInputStream(localFile);
				     OutputStream output = getContentResolver().openOutputStream(uri)) {
					// openOutputStream may return null, which is treated like any write failure so
					// the error toast shows.
					if (output == null) throw new IOException();
					NetworkClient.copy(input, output, 104857600L);
					handler.post(() -> Toast.makeText(this, "تم حفظ الملف", Toast.LENGTH_SHORT).show());
				} catch (IOException ignored) {
					handler.post(() -> Toast.makeText(this, "تعذر حفظ الملف", Toast.LENGTH_SHORT).show());
				}
			});
		});

	@Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    
    // FLAG_SECURE blocks screenshots and display on non-secure screens for this window.
    getWindow().addFlags(
    WindowManager.LayoutParams.FLAG_SECURE
);

address = getIntent().getStringExtra("url");
title = getIntent().getStringExtra("title");
protectedPdf = getIntent().getBooleanExtra("pdf", true);

Uri uri = address == null ? null : Uri.parse(address);

// A missing or non-internal URL closes the activity before any layout is built, so startDownload
// never runs.
if (uri == null || !WebsiteConfig.isInternal(uri)) {
    finish();
    return;
}

layout = new LinearLayout(this);

        layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xFF101826);
		toolbar = new LinearLayout(this);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		TextView close = action("✕");
		close.setContentDescription("إغلاق");
		close.setOnClickListener(v -> finish());
		toolbar.addView(close, new LinearLayout.LayoutParams(dp(48), dp(52)));
		TextView label = action(title == null ? "PDF" : title);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		toolbar.addView(label, new LinearLayout.LayoutParams(0, dp(52), 1));
		layout.addView(toolbar);
		status = action("جاري فتح الملف...");
		// Height 0 with weight 1 lets the status view fill the space below the toolbar; the PDF
		// surface later takes its place with the same parameters.
		layout.addView(status, new LinearLayout.LayoutParams(-1, 0, 1));
		setContentView(layout);
		// Content is drawn edge to edge, so the listener pads the root by system bar and cutout
		// insets to keep the toolbar and content clear of them.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
ViewCompat.setOnApplyWindowInsetsListener(layout, (root, inset) -> {
Insets bars = inset.getInsets(
WindowInsetsCompat.Type.systemBars()
| WindowInsetsCompat.Type.displayCutout()
);

root.setPadding(
bars.left,
bars.top,
bars.right,
bars.bottom
);

return inset;
});
		startDownload();
	}
 
    /**
     * Converts dp to pixels, rounding; for example 48 at density 2.75 gives 132.
     */
    private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private TextView action(String value) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(16);
		view.setTextColor(0xFFFFFFFF);
		view.setGravity(Gravity.CENTER);
		view.setPadding(dp(8), dp(8), dp(8), dp(8));
		return view;
	}

	/**
	 * Also used for retries: clearing the click listener stops a second tap from queuing another
	 * download while this one runs.
	 */
	private void startDownload() {
		status.setText("جاري فتح الملف...");
		status.setOnClickListener(null);
		worker.execute(() -> {
			File file = null;
			PdfRenderer renderer = null;
			HttpURLConnection connection = null;
			try {
				File cacheDirectory = new File(getCacheDir(), "documents");
				if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) throw new IOException();
				// createTempFile puts a random part between the prefix and the suffix, which is
				// either ".pdf" or "-" plus the sanitized title.
				file = File.createTempFile("document-", protectedPdf ? ".pdf" : "-" + safeName(title), cacheDirectory);
				connection = NetworkClient.open(address);
				try (InputStream input = connection.getInputStream();
				     OutputStream output = new FileOutputStream(file)) {
					String contentType = connection.getContentType();
					// Keeps only the media type, so "application/pdf; charset=binary" becomes
					// "application/pdf".
					if (contentType != null) mime = contentType.split(";")[0];
					String disposition = connection.getHeaderField("Content-Disposition");
					// An attachment switches to save/share mode unless WebsiteConfig.pdfStream
					// returns non-null for this address; the title then becomes a name guessed
					// from the URL, header and mime.
					if (disposition != null && disposition.toLowerCase(Locale.ROOT).contains("attachment")
							&& WebsiteConfig.pdfStream(Uri.parse(address)) == null) {
						protectedPdf = false;
						title = URLUtil.guessFileName(address, disposition, mime);
					}
					NetworkClient.copy(input, output, 104857600L);
				}
				// Nulling the connection after disconnecting stops the catch block from
				// disconnecting it a second time.
				connection.disconnect();
				connection = null;
				if (!protectedPdf) {
					File ready = file;
					// If the activity was destroyed before this runs, nothing else owns the file,
					// so it is deleted here.
					handler.post(() -> {
						if (isDestroyed()) {
							ready.delete();
							return;
						}
						localFile = ready;
						status.setText("تم تجهيز الملف\n" + title);
						TextView save = action("حفظ الملف");
						save.setBackgroundColor(0xFFFF8D28);
						save.setOnClickListener(v -> saveFile.launch(safeName(title)));
						layout.addView(save);
						TextView share = action("مشاركة الملف");
						share.setOnClickListener(v -> share());
						layout.addView(share);
					});
					return;
				}
				// The descriptor is closed by hand only if the PdfRenderer constructor fails; once
				// the renderer exists, closing the renderer closes it.
				ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				try {
					renderer = new PdfRenderer(descriptor);
				} catch (IOException | RuntimeException error) {
					descriptor.close();
					throw error;
				}
				// A document with no pages is treated as a failure and shows the retry prompt.
				if (renderer.getPageCount() == 0) throw new IOException();
				// Height-to-width ratios are measured once for every page so the whole layout is
				// known before any page is rendered; a 612 by 792 page gives about 1.294.
				float[] ratios = new float[renderer.getPageCount()];
				for (int index = 0; index < ratios.length; index++) {
					try (PdfRenderer.Page page = renderer.openPage(index)) {
						ratios[index] = page.getHeight() / (float) page.getWidth();
					}
				}
				File ready = file;
				PdfRenderer viewerRenderer = renderer;
				// Ownership of the renderer passes to the viewer from here on
				renderer = null;
				handler.post(() -> {
					if (isDestroyed()) {
						viewerRenderer.close();
						ready.delete();
						return;
					}
					localFile = ready;
					layout.removeView(status);
					surface = new PdfSurface(viewerRenderer, ratios);
					layout.addView(surface, new LinearLayout.LayoutParams(-1, 0, 1));
				});
			} catch (Exception ignored) {
				if (renderer != null) renderer.close();
				if (connection != null) connection.disconnect();
				if (file != null) file.delete();
				handler.post(() -> {
					if (isDestroyed()) return;
					status.setText("تعذر فتح الملف\nاضغط لإعادة المحاولة");
					status.setOnClickListener(v -> startDownload());
				});
			}
		});
	}
 
    /**
     * Replaces backslash, slash, colon, star, question mark, quote, angle brackets, pipe and
     * control characters with underscores, so "a/b:c.pdf" becomes "a_b_c.pdf"; null or empty gives
     * "document", and results are cut to 100 characters.
     */
    private String safeName(String value) {
	String clean = value == null ? "document" : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	return clean.isEmpty() ? "document" : clean.substring(0, Math.min(100, clean.length()));
}

	/**
	 * Shares localFile through the FileProvider authority package name plus ".files"; the
	 * read-grant flag together with ClipData lets the receiving app open the uri. Only the share
	 * button calls this, and it is added after localFile is set.
	 */
	private void share() {
		Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", localFile);
		Intent intent = new Intent(Intent.ACTION_SEND).setType(mime)
				.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setClipData(ClipData.newRawUri("attachment", uri));
		startActivity(Intent.createChooser(intent, "مشاركة الملف"));
	}

	/**
	 * Main-thread callbacks are removed first; deletion is queued on the worker so it runs after
	 * any copy or render already queued, and shutdown still lets queued tasks finish.
	 */
	@Override protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (surface != null) surface.close();
		worker.execute(() -> {
			if (localFile != null) localFile.delete();
		});
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * Stacks pages vertically with 12dp gaps and renders each lazily on the worker when it first
	 * becomes visible. pending stops duplicate requests, failed stops retries, and revision marks
	 * renders made for an older view size.
	 */
	private final class PdfSurface extends View {
		private final PdfRenderer renderer;
		private final float[] ratios;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final RectF pageRect = new RectF();
		private final LruCache<Integer, Bitmap> cache;
		private final Set<Integer> pending = new HashSet<>();
		private final Set<Integer> failed = new HashSet<>();
		private final ScaleGestureDetector scaling;
		private final GestureDetector gestures;
		private float zoom = 1;
		private float offsetX;
		private float offsetY;
		private int revision;
		private boolean closed;

		PdfSurface(PdfRenderer renderer, float[] ratios) {
			super(FileViewerActivity.this);
			this.renderer = renderer;
			this.ratios = ratios;
			// Sized in bytes with a 32 MiB cap; a 1400 by 1812 ARGB_8888 page is about 9.7 MiB, so
			// roughly three such pages stay cached.
			cache = new LruCache<Integer, Bitmap>(32 * 1024 * 1024) {
				@Override protected int sizeOf(Integer key, Bitmap value) {
					return value.getByteCount();
				}
			};
			setBackgroundColor(0xFFEAEEF4);
			scaling = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override public boolean onScale(ScaleGestureDetector detector) {
					float previous = zoom;
					// Zoom stays between 1 and 4; the offset is rescaled so the content point
					// under the focus stays put, e.g. offsetX 0 with focus 100 going from 1x to 2x
					// gives offsetX 100.
					zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
					offsetX = (offsetX + detector.getFocusX()) * zoom / previous - detector.getFocusX();
					offsetY = (offsetY + detector.getFocusY()) * zoom / previous - detector.getFocusY();
					clamp();
					invalidate();
					return true;
				}
			});
			gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override public boolean onDown(MotionEvent event) { return true; }
				// Scroll distances are the old position minus the new, so adding them moves the
				// content with the finger; they are ignored during a pinch.
				@Override public boolean onScroll(MotionEvent from, MotionEvent to, float x, float y) {
					if (!scaling.isInProgress()) {
						offsetY += y;
						offsetX += x;
						clamp();
						invalidate();
					}
					return true;
				}
				@Override public boolean onSingleTapConfirmed(MotionEvent event) {
					toolbar.setVisibility(toolbar.getVisibility() == VISIBLE ? GONE : VISIBLE);
					return true;
				}
				@Override public boolean onDoubleTap(MotionEvent event) {
					float previous = zoom;
					// Double tap toggles between 1x and 2x around the tapped point, using the same
					// offset rescaling as pinch.
					zoom = zoom > 1 ? 1 : 2;
					offsetX = (offsetX + event.getX()) * zoom / previous - event.getX();
					offsetY = (offsetY + event.getY()) * zoom / previous - event.getY();
					clamp();
					invalidate();
					return true;
				}
			});
		}

		/**
		 * Starts with the 12dp top gap, then adds each page height and the 12dp gap after it.
		 */
		private float totalHeight() {
			float result = dp(12);
			for (float ratio : ratios) result += pageWidth() * ratio + dp(12);
			return result;
		}

		private float pageWidth() {
			// View width minus 12dp margins on each side, never below 1 px, multiplied by zoom.
			return Math.max(1, getWidth() - dp(24)) * zoom;
		}

		private void clamp() {
			// Keeps each offset between 0 and content extent minus view size; when the content is
			// smaller, the upper bound is 0. Horizontal extent includes the 24dp of margins.
			offsetY = Math.max(0, Math.min(offsetY, Math.max(0, totalHeight() - getHeight())));
			offsetX = Math.max(0, Math.min(offsetX, Math.max(0, pageWidth() - getWidth() + dp(24))));
		}

		/**
		 * Cached bitmaps were sized from the old width, so they are dropped; bumping revision
		 * makes in-flight renders discard their results, and clearing pending lets pages be
		 * requested again. failed is kept.
		 */
		@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			revision++;
			cache.evictAll();
			pending.clear();
			clamp();
		}

		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float y = dp(12) - offsetY;
			for (int index = 0; index < ratios.length; index++) {
				float height = pageWidth() * ratios[index];
				// Pages entirely above or below the view are skipped, but y still advances past
				// them.
				if (y + height < 0 || y > getHeight()) {
					y += height + dp(12);
					continue;
				}
				pageRect.set(dp(12) - offsetX, y, dp(12) - offsetX + pageWidth(), y + height);
				Bitmap page = cache.get(index);
				paint.setColor(0xFFFFFFFF);
				canvas.drawRect(pageRect, paint);
				if (page == null) {
					paint.setColor(0xFF555555);
					paint.setTextSize(dp(18));
					// Shows a loading or failure label and requests a render, which does nothing
					// if one is pending or the page failed; the text stays at least 30dp down when
					// the page top is scrolled off.
					canvas.drawText((failed.contains(index) ? "تعذر عرض الصفحة " : "جاري تجهيز الصفحة ") + (index + 1),
							dp(24), Math.max(dp(30), y + dp(40)), paint);
					render(index);
				} else {
					canvas.drawBitmap(page, null, pageRect, paint);
				}
				y += height + dp(12);
			}
		}

		private void render(int index) {
			if (closed || failed.contains(index) || !pending.add(index)) return;
			int currentRevision = revision;
			// Width is read on the main thread: twice the view width, capped at 1400, so a 1080 px
			// view gives 1400, and a 1.294 ratio then gives 1812 px height, under the 2800 cap.
			int targetWidth = Math.min(1400, Math.max(1, getWidth() * 2));
			worker.execute(() -> {
				Bitmap page = null;
				// PdfRenderer allows only one open page at a time; the single worker thread keeps
				// opens from overlapping with other renders.
				try (PdfRenderer.Page pdfPage = renderer.openPage(index)) {
					int targetHeight = Math.min(2800, Math.max(1, Math.round(targetWidth * ratios[index])));
					page = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
					page.eraseColor(0xFFFFFFFF);
					pdfPage.render(page, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				} catch (Exception failure) {
					page = null;
				}
				Bitmap ready = page;
				handler.post(() -> {
					// Drop results that belong to a closed viewer or an older layout
					if (closed || currentRevision != revision) {
						if (ready != null) ready.recycle();
						return;
					}
					pending.remove(index);
					if (ready != null) cache.put(index, ready);
					else failed.add(index);
					invalidate();
				});
			});
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			// Both detectors see every event, and returning true keeps the rest of each gesture
			// coming to this view.
			scaling.onTouchEvent(event);
			gestures.onTouchEvent(event);
			return true;
		}

		/**
		 * The closed flag blocks new renders and discards late results; closing the renderer is
		 * queued so it follows any render already queued.
		 */
		void close() {
			closed = true;
			cache.evictAll();
	        worker.execute(renderer::close);
		}
	}
}
