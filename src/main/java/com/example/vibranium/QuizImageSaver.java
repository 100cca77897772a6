/*
 * handle() validates the id and PNG through QuizImageRules, rejects repeats by request id or by
 * SHA-256 of the bytes, saves the file, and reports a JSON result. On API 29+ the image goes
 * through MediaStore into Pictures/ATOM EDU. Otherwise it is written to the app's external
 * pictures folder with numbered names. The in-memory sets last as long as this instance.
 */
package com.example.vibranium;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class QuizImageSaver {
    private final Context context;
    /**
     * completed holds only ids whose save succeeded. seenImages holds hashes of saves that
     * succeeded or are in progress.
     */
    private final Set<String> completed = new HashSet<>();
    private final Set<String> seenImages = new HashSet<>();

    /**
     * Keeps the application context rather than the caller's, so the saver does not hold an
     * activity.
     */
    QuizImageSaver(Context context) { this.context = context.getApplicationContext(); }

    /**
     * synchronized so the checks and updates on both sets happen as one step for each request.
     */
    synchronized JSONObject handle(String requestId, String imageBase64, String displayName) {
        String id = QuizImageRules.normalizeRequestId(requestId);
        if (id == null) return result(null, "invalidPayload", "تعذر قراءة بيانات الصورة.");
        byte[] bytes = QuizImageRules.decodePng(imageBase64);
        if (bytes == null) return result(id, "invalidPNG", "بيانات PNG غير صالحة.");
        String imageHash = sha256(bytes);
        // Identical bytes count as a duplicate even under a new id. A duplicate reports ok=true.
        if (completed.contains(id) || seenImages.contains(imageHash))
            return result(id, "duplicate", "تم تجاهل طلب حفظ مكرر.");
        // The hash is recorded before saving, and the catch below removes it again on failure.
        seenImages.add(imageHash);
        try {
            save(bytes, QuizImageRules.sanitizeFileName(displayName, id));
            // The id is marked complete only after a successful write, so a failed id can be
            // retried.
            completed.add(id);
            return result(id, "saved", "تم حفظ الصورة في مجلد الصور.");
        } catch (Exception error) {
            // Forget the hash so the same image can be saved on a later attempt.
            seenImages.remove(imageHash);
            return result(id, "failed", "تعذر حفظ الصورة.");
        }
    }

    private void save(byte[] bytes, String fileName) throws Exception {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/ATOM EDU");
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means MediaStore rejected the insert.
            if (uri == null) throw new IllegalStateException("insert failed");
            try (OutputStream out = resolver.openOutputStream(uri)) { out.write(bytes); }
            return;
        }

        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ATOM EDU");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("mkdir failed");
        File file = new File(dir, fileName);
        // An existing image keeps its name: the new one is numbered, as MediaStore does.
        for (int copy = 1; file.exists(); copy++)
            file = new File(dir, fileName.substring(0, fileName.length() - 4) + " (" + copy + ").png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * ok is true for "saved" and "duplicate". A null id is written as JSON null. The keys are
     * constant and the values are strings or a boolean.
     */
    static JSONObject result(String requestId, String status, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("requestId", requestId == null ? JSONObject.NULL : requestId)
                    .put("status", status)
                    .put("ok", status.equals("saved") || status.equals("duplicate"))
                    .put("message", message);
        } catch (JSONException ignored) {}
        return o;
    }
}
