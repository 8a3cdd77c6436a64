package jp.talvalin.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 画像操作に関するユーティリティーです。
 */
public class ImageUtils {
	public enum ResizePolicy {
		Fit, FitExpand, InBound, InBoundExpand, OutBound, OutBoundExpand,
	}
	
	static public class ResizeOption {
		public int maxWidth = 0;
		public int maxHeight = 0;
		public ResizePolicy resizePolicy = ResizePolicy.InBound;
		public CompressFormat compressFormat = CompressFormat.JPEG;
		public int quality = 80;
		
		public ResizeOption() {
			// param less constructor
		}

		public ResizeOption(int maxWidth, int maxHeight, ResizePolicy resizePolicy) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.resizePolicy = resizePolicy;
		}
		
		public ResizeOption(int maxWidth, int maxHeight, ResizePolicy resizePolicy, CompressFormat compressFormat, int quality) {
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.resizePolicy = resizePolicy;
			this.compressFormat = compressFormat;
			this.quality = quality;
		}

		public ResizeOption(int maxSize, ResizePolicy resizePolicy) {
			this(maxSize, maxSize, resizePolicy);
		}
	}
	
	/**
	 * 画像を必要以上の大きさにデコードせずにリサイズ済みのBitmapを取得します。
	 * @param context Android Context
	 * @param contentUri Content URI
	 * @param maxWidth 最大幅のピクセル数
	 * @param maxHeight 最大高さのピクセル数
	 * @param policy リサイズポリシー
	 * @return ビットマップ
	 * @throws FileNotFoundException
	 */
	static public Bitmap decodeBitmap(Context context, Uri contentUri, int maxWidth, int maxHeight, ResizePolicy policy) throws FileNotFoundException {
		ContentResolver resolver = context.getContentResolver();
		
		// A stream is read once for bounds only, so a second stream is opened for the real decode;
		// each is closed after its read.
		InputStream is = resolver.openInputStream(contentUri);
		
		int sampleSize = getSampleSize(is, maxWidth, maxHeight, policy);
		IOUtils.closeQuietly(is);
		
		resolver = context.getContentResolver();
		is = resolver.openInputStream(contentUri);
		Bitmap result = decodeBitmap(is, maxWidth, maxHeight, policy, sampleSize);
		IOUtils.closeQuietly(is);
		
		return result;
	}
	
	/**
	 * 画像を必要以上の大きさにデコードせずにリサイズ済みのBitmapを取得します。
	 * @param context Android Context
	 * @param contentUri Content URI
	 * @param option リサイズオプション
	 * @return ビットマップ
	 * @throws FileNotFoundException
	 */
	static public Bitmap decodeBitmap(Context context, Uri contentUri, ResizeOption option) throws FileNotFoundException {
		ContentResolver resolver = context.getContentResolver();
		
		InputStream is = resolver.openInputStream(contentUri);
		
		int sampleSize = getSampleSize(is, option);
		IOUtils.closeQuietly(is);
		
		resolver = context.getContentResolver();
		is = resolver.openInputStream(contentUri);
		Bitmap result = decodeBitmap(is, option, sampleSize);
		IOUtils.closeQuietly(is);
		
		return result;
		
	}
	
	/**
	 * 画像をリサイズしてBitmapを取得します。
	 * @param is 入力ストリーム
	 * @param maxWidth 最大幅のピクセル数
	 * @param maxHeight 最大高さのピクセル数
	 * @param policy リサイズポリシー
	 * @return ビットマップ
	 */
	static public Bitmap decodeBitmap(InputStream is, int maxWidth, int maxHeight, ResizePolicy policy) {
		int sampleSize = 1;
		return decodeBitmap(is, maxWidth, maxHeight, policy, sampleSize);
	}
	
	/**
	 * 画像をリサイズしてBitmapを取得します。
	 * @param is 入力ストリーム
	 * @param maxWidth 最大幅のピクセル数
	 * @param maxHeight 最大高さのピクセル数
	 * @param policy リサイズポリシー
	 * @param sampleSize 画像のサンプリングレート
	 * @return ビットマップ
	 */
	static public Bitmap decodeBitmap(InputStream is, int maxWidth, int maxHeight, ResizePolicy policy, int sampleSize) {
		Bitmap result = null;
		
		Bitmap bitmap = null;
		// A sample size of 1 decodes at full size without options.
		if( 1 < sampleSize ) {
			bitmap = decodeReSampledBitmap(is, sampleSize);
		} else {
			bitmap = BitmapFactory.decodeStream(is);
		}
		
		if( bitmap == null ) {
			result = null;
		} else {
			// Scale is computed from the decoded, already sub-sampled size, so the result still
			// lands on maxWidth and maxHeight.
			Matrix m = new Matrix();
			
			float scaleX = 1.0f;
			float scaleY = 1.0f;
			
			switch( policy ) {
			// Falls through into InBoundExpand, which recomputes the same scale; only the later
			// policy check differs.
			case InBound:
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
				// The smaller ratio keeps the whole image inside the box, e.g. 2000x1000 into
				// 500x500 gives 0.25.
				scaleX = scaleY = Math.min(scaleX, scaleY);
			case InBoundExpand:
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
				scaleX = scaleY = Math.min(scaleX, scaleY);
				
				if( policy == ResizePolicy.InBound ) {
					// ネイティブの大きさを越えないように修正
					scaleX = scaleY = Math.min(1.0f, scaleX);
				}
				break;
			case OutBound:
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
				// The larger ratio makes the image cover the box, e.g. 2000x1000 into 500x500
				// gives 0.5.
				scaleX = scaleY = Math.max(scaleX, scaleY);
			case OutBoundExpand:
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
				scaleX = scaleY = Math.max(scaleX, scaleY);
				
				if( policy == ResizePolicy.OutBound ) {
					// ネイティブの大きさを越えないように修正
					scaleX = scaleY = Math.min(1.0f, scaleX);
				}
				break;
			case Fit:
				// Fit scales each axis on its own, so the aspect ratio may change.
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
			case FitExpand:
				scaleX = (float)maxWidth / bitmap.getWidth();
				scaleY = (float)maxHeight / bitmap.getHeight();
				
				if( policy == ResizePolicy.Fit ) {
					// ネイティブの大きさを越えないように修正
					scaleX = Math.min(1.0f, scaleX);
					scaleY = Math.min(1.0f, scaleY);
				}
				break;
			}

            m.postScale(scaleX, scaleY);
            
            // Filtering is on; a new bitmap is made and the decoded one is not recycled here.
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		
		return result;
	}
	
	/**
	 * 画像をリサイズしてBitmapを取得します。
	 * @param is 入力ストリーム
	 * @param option リサイズオプション
	 * @return ビットマップ
	 */
	static public Bitmap decodeBitmap(InputStream is, ResizeOption option) {
		Bitmap result = decodeBitmap(is, option.maxWidth, option.maxHeight, option.resizePolicy);
		
		return result;
	}
	
	/**
	 * 画像をリサイズしてBitmapを取得します。
	 * @param is 入力ストリーム
	 * @param option リサイズオプション
	 * @param sampleSize 画像のサンプリングレート
	 * @return ビットマップ
	 */
	static public Bitmap decodeBitmap(InputStream is, ResizeOption option, int sampleSize) {
		Bitmap result = decodeBitmap(is, option.maxWidth, option.maxHeight, option.resizePolicy, sampleSize);
		return result;
	}
	
	/**
	 * 画像のサンプリングが施された画像を読み出して返します。
	 * @param is 入力ストリーム
	 * @param sampleSize サンプリングレート
	 * @return ビットマップ
	 */
	static public Bitmap decodeReSampledBitmap(InputStream is, int sampleSize) {
		Bitmap result = null;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inSampleSize = sampleSize;
		// inPurgeable lets the system reclaim the pixel memory; it has no effect on newer platform
		// releases.
		opts.inPurgeable = true;
		
		result = BitmapFactory.decodeStream(is, null, opts);
		
		return result;
	}
	
	/**
	 * リサイズされた画像を指定フォーマットのバイト配列で取得します。
	 * @param context Android Context
	 * @param contentUri ContentURI
	 * @param maxWidth 最大幅のピクセル数
	 * @param maxHeight 最大高さのピクセル数
	 * @param policy リサイズポリシー
	 * @param format 圧縮フォーマット
	 * @param quality 画質
	 * @return 画像のバイト配列
	 * @throws FileNotFoundException
	 */
	static public byte[] getResizedByteArray(Context context, Uri contentUri, int maxWidth, int maxHeight, ResizePolicy policy, final CompressFormat format, final int quality) throws FileNotFoundException {
		byte[] result = null;
		
		Bitmap bf = decodeBitmap(context, contentUri, maxWidth, maxHeight, policy);
		// Content that can't be decoded gives no bytes.
		if (bf == null) return null;
		result = toByteArray(bf, format, quality);
		// Recycled right after compressing, so the decoded bitmap never leaves this method.
		bf.recycle();
		
		return result;
	}
	
	/**
	 * リサイズされた画像を指定フォーマットのバイト配列で取得します。
	 * @param context Android Context
	 * @param contentUri ContentURI
	 * @param option リサイズオプション
	 * @return 画像のバイト配列
	 * @throws FileNotFoundException
	 */
	static public byte[] getResizedByteArray(Context context, Uri contentUri, ResizeOption option) throws FileNotFoundException {
		byte[] result = getResizedByteArray(context, contentUri, option.maxWidth, option.maxHeight, option.resizePolicy, option.compressFormat, option.quality);
		return result;
	}
	
	/**
	 * リサイズ済みの画像ストリームを取得します。
	 * @param context Android Context
	 * @param contentUri ContentURI
	 * @param maxWidth 最大幅のピクセル数
	 * @param maxHeight 最大高さのピクセル数
	 * @param policy リサイズポリシー
	 * @return 画像の入力ストリーム
	 * @throws FileNotFoundException
	 */
	static public InputStream getResizedInputStream(Context context, Uri contentUri, int maxWidth, int maxHeight, ResizePolicy policy, final CompressFormat format, final int quality) throws FileNotFoundException {
		byte[] bytes = getResizedByteArray(context, contentUri, maxWidth, maxHeight, policy, format, quality);
		InputStream result = (bytes != null) ? new ByteArrayInputStream(bytes) : null;
		
		return result;
	}
	
	/**
	 * リサイズ済みの画像ストリームを取得します。
	 * @param context Android Context
	 * @param contentUri ContentURI
	 * @param option リサイズオプション
	 * @return 画像の入力ストリーム
	 * @throws FileNotFoundException
	 */
	static public InputStream getResizedInputStream(Context context, Uri contentUri, ResizeOption option) throws FileNotFoundException {
		InputStream result = getResizedInputStream(context, contentUri, option.maxWidth, option.maxHeight, option.resizePolicy, option.compressFormat, option.quality);
		
		return result;
	}
	
	static public int getSampleSize(InputStream is, int maxWidth, int maxHeight, ResizePolicy policy) {
		int result = 1;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opts);
		
		// Integer division floors, so the sample never shrinks below the target; e.g. 2000/500
		// gives 4. A maxWidth or maxHeight of 0 throws ArithmeticException.
		int wSrate = Math.max(1, opts.outWidth / maxWidth);
		int hSrate = Math.max(1, opts.outHeight / maxHeight);
		
		switch( policy ) {
		case InBound:
			// 大きい方の倍率を採用
			result = Math.max(wSrate, hSrate);
			break;
		case OutBound:
		case Fit:
			// 小さい方の倍率を採用
			result = Math.min(wSrate, hSrate);
			break;
		// Expand policies always decode at full size, since they may upscale.
		default:
			result = 1;
			break;
		}
		
		return result;
	}
	
	static public int getSampleSize(InputStream is, ResizeOption option) {
		int result = getSampleSize(is, option.maxWidth, option.maxHeight, option.resizePolicy);
		
		return result;
	}
	
	/**
	 * ビットマップをバイト配列に変換します。
	 * @param bitmap ビットマップ
	 * @param format 圧縮フォーマット
	 * @param quality 画質
	 * @return バイト配列
	 */
	static public byte[] toByteArray(Bitmap bitmap, CompressFormat format, int quality) {
		byte[] result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The compress result is ignored; a failed compress yields an empty array.
		bitmap.compress(format, quality, baos);
		result = baos.toByteArray();
		return result;
	}
	
	/**
	 * ビットマップをバイト配列に変換します。
	 * @param bitmap ビットマップ
	 * @param option リサイズオプション
	 * @return バイト配列
	 */
	static public byte[] toByteArray(Bitmap bitmap, ResizeOption option) {
		byte[] result = toByteArray(bitmap, option.compressFormat, option.quality);
		return result;
	}
	
	/**
	 * ビットマップを入力ストリームに変換します。
	 * @param bitmap ビットマップ
	 * @param format 圧縮フォーマット
	 * @param quality 画質
	 * @return 入力ストリーム
	 */
	static public InputStream toInputStream(Bitmap bitmap, CompressFormat format, int quality) {
		byte[] bytes = toByteArray(bitmap, format, quality);
		InputStream result = new ByteArrayInputStream(bytes);
		
		return result;
	}
	
	/**
	 * ビットマップを入力ストリームに変換します。
	 * @param bitmap ビットマップ
	 * @param option リサイズオプション
	 * @return 入力ストリーム
	 */
	static public InputStream toInputStream(Bitmap bitmap, ResizeOption option) {
		InputStream result = toInputStream(bitmap, option.compressFormat, option.quality);
		return result;
	}
}
