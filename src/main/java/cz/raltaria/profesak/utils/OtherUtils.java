/*
 * Static helpers for an Android app: styled toasts placed relative to a stored height, browser,
 * e-mail and share intents, copying asset files and images into storage, bitmap decoding,
 * vibration, shuffling int arrays, locale-aware date formatting, SHA-1 hex digests, writing text
 * files and reading the app version code. onCreate should be called before toast, because the
 * toast offset is derived from the height it stores. The asset image helpers first try the given
 * name and then the same name with its last three characters replaced by "png". Many methods catch
 * their exceptions and report failure as false, null or 0 instead of throwing.
 */
package cz.raltaria.profesak.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.LanguageHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Random;

public class OtherUtils {

    /**
     * Stays 0 until onCreate runs, which places toasts with no extra offset from the bottom edge;
     * being static, one value is shared by every caller.
     */
    private static int ownerHeight; // výška, podle které se posouvá toast od spodního okraje

    // konstanty pro specializované hlášky
    public static final int TYPE_OK = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_NEUTRAL = 3;

    /**
     * A later call replaces the height for all following toasts.
     */
    public static void onCreate(int Height) {
        ownerHeight = Height;
    }

    // zobrazit hlášku uživateli
    public static void toast(Context context, String message, int duration,
                             final int type) {
        if (context == null) // bez kontextu nelze hlášku zobrazit
            return;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent; the Toast becomes its owner through setView
        // below.
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView text = layout.findViewById(R.id.toast_message);
        text.setText(message);

        // TYPE_OK and any unknown type keep the background defined in the layout; only error and
        // neutral replace it.
        switch (type) {
            case OtherUtils.TYPE_OK:
                break;
            case OtherUtils.TYPE_ERROR:
                layout.setBackgroundResource(R.drawable.toast_rectangle_error);
                break;
            case OtherUtils.TYPE_NEUTRAL:
                layout.setBackgroundResource(R.drawable.toast_rectangle_neutral);
        }

        Toast toast = new Toast(context);
        // Integer division: with ownerHeight 1500 the toast sits 100 px above the bottom, and any
        // height below 15 gives an offset of 0.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                ownerHeight / 15);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    // zobrazení hláky uvnitř vláken
    public static void toastAsync(final Context context, final String message,
                                  final int duration, final int type) {
        // The context must be an Activity, since the worker casts it to post the toast back to the
        // UI thread after a 100 ms pause.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // An interruption is only logged; the toast is still posted.
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        toast(context, message, duration, type);
                    }
                });
            }
        };
        thread.start();
    }

    // zobrazit stránku ve webovém prohlížeči @URL
    public static void openPage(Context context, String URL) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));

        try {
            // Uri.parse does no validation, so a malformed URL surfaces here as a missing handler
            // rather than earlier.
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException e) { // Žádný prohlížeč
            // Reached when no app handles ACTION_VIEW for the URL.
            toast(context, context.getString(R.string.app_restart), Toast.LENGTH_SHORT, TYPE_NEUTRAL);
        }
    }

    // otevře dialog se seznamem mailových klientů a zadanou zprávou
    public static void sendText(Context context, String subject,
                                String message) {

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        // The recipient always comes from LanguageHelper.getEmail; subject and body are passed by
        // the caller.
        String[] myaddresses = {LanguageHelper.getEmail()};
        i.putExtra(android.content.Intent.EXTRA_EMAIL, myaddresses);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(i,
                context.getString(R.string.button_Send)));

    }

    // smaže daný adresář, včetně podadresářů
    public static boolean deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; the
        // result reflects only the final delete of the top-level entry, and failures on children
        // are ignored.
        if (fileOrDirectory.isDirectory()) {
            File[] subdirs = fileOrDirectory.listFiles();
            for (File child : subdirs) {
                deleteRecursive(child);
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller closes both. On IOException the output may already hold a partial copy.
     */
    public static boolean copyFile(InputStream in, FileOutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    // nakopíruje daný soubor z Assets do adresáře @targetFolder se jménem @targetFileName.
    // Návratová hodnota: cesta k souboru nebo null při chybě
    public static String copyFileFromAssets(Context context, String path, String fileName,
                                            String targetFolder, String targetFileName) {
        String newFileName = null;
        try {
            InputStream in = context.getResources().getAssets().open(path + "/" + fileName);
            if (in == null) return null; // nemusíme ukončovat zdroj
            File file = new File(targetFolder + "/" + targetFileName);
            // false means an existing target file is truncated and overwritten.
            FileOutputStream out = new FileOutputStream(file.getPath(), false);
            boolean b = copyFile(in, out);
            in.close();
            out.close();
            // On success the composed path is returned; newFileName is null, so a failed copy
            // yields null.
            if (b) return targetFolder + "/" + targetFileName;
            else return newFileName;
        } catch (IOException e) {
            // path je neexistujici nebo soubor neni dostupny
            e.printStackTrace();
            return null;
        }
    }

    // stejné jako copyFileFromAssets, ale ověřuje jak původní příponu, tak .png
    // vrací název zkopírovaného souboru nebo null
    public static String copyImageFromAssets(Context context, String path, String fileName,
                                             String targetFolder) {
        String fn;
        if ((fn = copyFileFromAssets(context, path, fileName,
                targetFolder, fileName)) != null) return fileName;
        else {
            // Assumes a three-character extension: "cat.jpg" becomes "cat.png", while "a.jpeg"
            // becomes "a.jpng". The returned value is the file name, not the full path.
            fileName = fileName.substring(0, fileName.length() - 3) + "png";
            if ((fn = copyFileFromAssets(context, path, fileName,
                    targetFolder, fileName)) != null) return fileName;
        }
        // Reached only when both attempts failed, so fn is null here.
        return fn;
    }


    /**
     * Same name fallback as copyImageFromAssets, but it returns the open stream, which the caller
     * must close; null means neither name could be opened.
     */
    public static InputStream getAssetsPictureInputStream(Context context, String path, String fileName) {
        InputStream in;
        try { // nejdříve původní název ...
            in = context.getResources().getAssets().open(path + "/" + fileName);
        } catch (IOException e) { // a pak .png
            try {
                fileName = fileName.substring(0, fileName.length() - 3) + "png";
                in = context.getResources().getAssets().open(path + "/" + fileName);
            } catch (IOException e1) {
                return null;
            }
        }
        return in;
    }

    // načte daný obrázek z Assets a zobrazí jej do ImageView
    public static boolean setImageFromAssets(Context context, ImageView view, String path, String nameFile, int[] dimensions) {
        try { // předpokládá se třímístná přípona, náhradou je .png
            InputStream in = getAssetsPictureInputStream(context, path, nameFile);
            if (in == null) return false;
            // loadBitmap closes the stream on every path, so the close calls below repeat an
            // already done close.
            Bitmap bitmap = loadBitmap(in);
            if (bitmap == null) {
                in.close();
                return false;
            }
            in.close();
            view.setImageBitmap(bitmap);
            // When given, the array needs at least two slots and receives the bitmap's width and
            // height in pixels.
            if (dimensions != null) {
                dimensions[0] = bitmap.getWidth();
                dimensions[1] = bitmap.getHeight();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bitmap loadBitmap(InputStream in) {
        Bitmap b;
        try {
            // decodeStream returns null for undecodable data; OutOfMemoryError is caught
            // separately because it is an Error, not an Exception.
            b = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        } catch (OutOfMemoryError e) {
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
        // A failure to close does not discard an already decoded bitmap.
        try {
            in.close();
        } catch (IOException e) {
            return b;
        }
        return b;
    }


    // vibrace
    public static void vibrate(Context context, int length) {
        try {
            Vibrator v = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Any exception here is swallowed, so a failed vibration is silent.
                v.vibrate(length);
            }
        } catch (Exception e) {
        }
    }

    // pomíchá danou pole čísel
    public static void shuffleArray(int[] ar) {
        // Fisher–Yates shuffle: walking from the end, each slot i is swapped with a random index
        // in 0..i, giving every permutation equal probability; arrays of length 0 or 1 are left
        // unchanged.
        Random r = new Random();
        for (int i = ar.length - 1; i > 0; i--) {
            int index = r.nextInt(i + 1);
            // The XOR swap zeroes the element when both indexes are the same, hence the check.
            // Example with a=5, b=3: a=6, b=5, a=3.
            if (index != i) {
                ar[index] ^= ar[i];
                ar[i] ^= ar[index];
                ar[index] ^= ar[i];
            }
        }
    }

    private static String formatTimeForUser(Context context, long timestamp) {
        // Follows the device's 12- or 24-hour setting.
        return DateFormat.getTimeFormat(context).format(timestamp);
    }

    public static String formatDateForUser(Context context, long timestamp) {
        return DateFormat.getDateFormat(context).format(timestamp);
    }

    public static String formatDateTimeForUser(Context context, long timestamp) {
        // Date and time are both formatted with the device's settings and joined by a single
        // space.
        return formatDateForUser(context, timestamp) + " " + formatTimeForUser(context, timestamp);
    }

    // SHA-1 hash daného řetězce jako hexadecimální řetězec
    public static String getSha1Hex(String clearString) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(clearString.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // every byte yields exactly two digits: 0x0a → 0x10a → "10a" → "0a". A SHA-1
                // digest therefore gives 40 characters.
                buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a null input string, results in null.
            return null;
        }
    }

    /**
     * Saves the given text to a file in the given directory
     */
    public static boolean saveStringToFile(String sPath, String sFileName, String sBody) {
        try {
            // The result of mkdirs is ignored; an existing directory is fine and a failure shows
            // up when the writer is opened.
            new File(sPath).mkdirs();
            File file = new File(sPath + "/" + sFileName);
            // FileWriter truncates an existing file, so the body replaces any earlier content.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(sBody);
            try {
                // close flushes the buffered text, so a failure here means the file may be
                // incomplete and false is returned.
                bufferedWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any lookup failure falls through to 0, so callers cannot tell version 0 from an
            // error.
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Converts an instance of {@link View} into a {@link Bitmap}.
     */
    public static Bitmap createBitmapFromView(View view) {

        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Render this specific view to this canvas
        view.draw(canvas);

        // The view must already be laid out: a zero width or height makes Bitmap.createBitmap
        // throw IllegalArgumentException.
        return returnedBitmap;
    }

    /**
     * Shows a chooser from which the user can answer sending file by email
     *
     * @param context   Context of parent activity
     * @param fileName  Full path to file (to be attached)
     * @param subject   Predefined subject of the email (optional)
     * @param text      Predefined email text (optional)
     * @param mimeType  MIME type of the file
     */
    public static void sendFileByEmail(Context context, String fileName, String subject, String text,
                                       String mimeType) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType(mimeType);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);

        File fileIn = new File(fileName);

        // The check runs before any URI is built, so a missing or unreadable file only shows the
        // internal-error toast.
        if (!fileIn.exists() || !fileIn.canRead()) { // Pokud soubor neexistuje, nemůžeme ho poslat
            toast(context, context.getString(R.string.error_Internal), Toast.LENGTH_SHORT, TYPE_NEUTRAL);
            return;
        }

        // The FileProvider authority is the package name plus ".provider"; any exception, such as
        // getUriForFile rejecting a path outside the provider's configured paths, is only logged
        // and no chooser appears.
        try {
            // do API 23 přímé file:// URI, jinak přes FileProvider
            Uri u = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) ? Uri.parse("file://" + fileIn)
                    : FileProvider.getUriForFile(context.getApplicationContext(),
                    context.getApplicationContext().getPackageName() + ".provider",
                    new File(fileName));
            i.putExtra(Intent.EXTRA_STREAM, u);
            context.startActivity(Intent.createChooser(i, context.getString(R.string.dialogs_Send)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
