/*
 * Turns an HTTP response body into a Bitmap as a request task. The inherited task passes the
 * response stream to handleResult, which decodes it through ImageUtils within size limits when
 * resize options were given, or at full size otherwise.
 */
package jp.talvalin.android.concurrent.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import jp.talvalin.android.util.ImageUtils;
import jp.talvalin.java.concurrent.task.HttpRequestTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpBitmapLoaderTask extends HttpRequestTask<Bitmap> {

    private ImageUtils.ResizeOption mOptions;

    public HttpBitmapLoaderTask(HttpClient client_, HttpUriRequest uri_) {
        super(client_, uri_);
    }

    public HttpBitmapLoaderTask(HttpClient client_, HttpUriRequest uri_, ImageUtils.ResizeOption options_) {
        super(client_, uri_);
        mOptions = options_;
    }

    /**
     * Decodes the response body into a bitmap, resized when resize options are given.
     * 
     * @param input_
     * @param response_
     */
    public Bitmap handleResult(InputStream input_, HttpResponse response_) {
        Bitmap bitmap = null;
        // Resizing needs options with both limits above zero, so a maxWidth of 0 or a missing
        // options object falls back to a plain full-size decode.
        if (mOptions != null && 0 < mOptions.maxWidth && 0 < mOptions.maxHeight) {
            bitmap = ImageUtils.decodeBitmap(input_, mOptions.maxWidth, mOptions.maxHeight,
                    mOptions.resizePolicy);
        } else {
            BitmapFactory.Options options_ = new BitmapFactory.Options();
            // Marks the decoded pixels as purgeable, so the system may reclaim them under memory
            // pressure.
            options_.inPurgeable = true;
            bitmap = BitmapFactory.decodeStream(input_, null, options_);
        }
        return bitmap;
    }

}
