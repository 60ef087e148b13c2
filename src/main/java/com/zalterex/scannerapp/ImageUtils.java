/*
 * Static OpenCV helpers for a document scanner: decoding a downsampled bitmap from a content Uri,
 * locating a large, roughly rectangular four-sided contour, mapping a chosen quadrilateral onto an
 * upright rectangle, and a few whole-image filters. Corner detection runs findCorners, which
 * copies the bitmap into a Mat and calls findLargestQuad. That method smooths the image,
 * thresholds each colour channel at several levels and keeps convex four-vertex polygons with
 * near-right angles; when none turns up, the four image corners are returned instead. Each bitmap
 * filter converts to a Mat, runs one OpenCV step and converts back into a new ARGB_8888 bitmap.
 */
package com.zalterex.scannerapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageUtils {
	/**
	 * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2, from their dot
	 * product over the product of their lengths; the 1e-10 keeps the division finite when two
	 * points coincide. For pt0 (0,0), pt1 (1,0), pt2 (0,1) the dot product is 0, so a right angle
	 * gives 0, while collinear rays give 1 or -1.
	 */
	static double angleCosine(Point pt1, Point pt2, Point pt0) {
		double dx1 = pt1.x - pt0.x;
		double dy1 = pt1.y - pt0.y;
		double dx2 = pt2.x - pt0.x;
		double dy2 = pt2.y - pt0.y;
		return (dx1 * dx2 + dy1 * dy2)
				/ Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2)
						+ 1e-10);
	}

	static int cannyThreshold = 50;
	/**
	 * findLargestQuad binarizes at (i+1)*255/11 for i = 1..10 with integer division, so the levels
	 * run 46, 69, ... up to 255.
	 */
	static int thresholdSteps = 11;

	/**
	 * The sample size comes from calculateSampleSize, which reads only the bounds through its own
	 * stream; the full decode then goes through a file descriptor that try-with-resources closes.
	 * BitmapFactory returns null when the data can't be decoded, and that null is passed straight
	 * back.
	 */
	public static Bitmap decodeSampled(Context context, Uri uri, int reqWidth,
			int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(context, uri, reqWidth, reqHeight);   
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor() , null, options);
        }
    }	

	public static Bitmap cropAndWarp(Bitmap bitmap, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
		return warpPerspective(bitmap, topLeft, topRight, bottomLeft, bottomRight);
	}
	
    /**
     * Converts each double-precision OpenCV point from findCorners into a float PointF in the same
     * order; findCorners returns four points in both of its branches, so this list holds four.
     */
    public static List<PointF> detectCornerPoints(Bitmap bitmap) {
    	Log.d("ScannerUtils", "getPoints bitmap=" + bitmap);
    	List<PointF> result = new ArrayList<PointF>();
    	for (Point p: findCorners(bitmap)) {
    		result.add(new PointF((float)p.x, (float)p.y));
    	}
    	return result;
    }

	/**
	 * Returns the chosen quadrilateral and also stores it in results, or returns null if no
	 * candidate passes. originalImage is overwritten with its pyramid-smoothed version, so a
	 * caller can't rely on its pixels staying unchanged.
	 */
	static MatOfPoint findLargestQuad(Mat originalImage, List<MatOfPoint> results) {
		if (results == null) {
			results = new ArrayList<MatOfPoint>();
		}
		results.clear();
		
		List<MatOfPoint> squares = new ArrayList<MatOfPoint>();
		Mat out = new Mat(new Size(originalImage.cols() / 2, originalImage
				.rows() / 2), originalImage.type());
		Mat gray0 = new Mat(originalImage.size(), originalImage.type());

		Mat gray = new Mat(originalImage.size(), CvType.CV_8UC1);

		// Halving the image and scaling it back up blurs away fine noise before thresholding; the
		// result replaces the input Mat in place.
		Imgproc.pyrDown(originalImage, out, out.size());
		Imgproc.pyrUp(out, originalImage, originalImage.size());

		// find squares in every color plane of the image
		for (int channel = 0; channel < 3; channel++) {
			// Copies one colour plane into gray0 so each channel is searched on its own.
			extractChannel(originalImage, gray0, channel);

			// try several threshold levels
			for (int i = 1; i < thresholdSteps; i++) {
				Imgproc.threshold(gray0, gray, (i+1) * 255 / thresholdSteps, 255.0, Imgproc.THRESH_BINARY);

				// find contours and store them all as a list
				List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
				// RETR_LIST returns every contour with no hierarchy, and CHAIN_APPROX_SIMPLE keeps
				// only segment end points.
				Imgproc.findContours(gray, contours,
						new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

				MatOfPoint approx = new MatOfPoint();

				// test each contour
				for (int j = 0; j < contours.size(); j++) {
					// approximate contour with accuracy proportional
					// to the contour perimeter
					approx = approxPolygon(contours.get(j), Imgproc.arcLength(
							new MatOfPoint2f(contours.get(j).toArray()), true) * 0.02, true);

					// square contours should have 4 vertices
					// after approximation
					// relatively large area (to filter out noisy contours)
					// and be convex.
					if (approx.toArray().length == 4
							&& Math.abs(Imgproc.contourArea(approx)) > 5000
							&& Imgproc.isContourConvex(approx)) {
						double maxCosine = 0;

						// j2 = 2, 3, 4 measures the angles at vertices 1, 2 and 3, each against
						// its two neighbours (2 and 0, 3 and 1, 0 and 2).
						for (int j2 = 2; j2 < 5; j2++) {
							// find the maximum cosine of the angle between joint
							// edges
							double cosine = Math.abs(ImageUtils.angleCosine(
									approx.toArray()[j2 % 4], approx.toArray()[j2 - 2],
									approx.toArray()[j2 - 1]));
							maxCosine = Math.max(maxCosine, cosine);
						}

						// if cosines of all angles are small
						// (all angles are ~90 degree) then write quadrangle
						// vertices to resultant sequence
						if (maxCosine < 0.3) {
							squares.add(approx);
						}
					}
				}

			}
			// squares is not cleared between channels, so this picks the largest candidate found
			// so far; contourArea with false gives an unsigned area.
			double maxArea = -1;
			// handle contours
			int maxId = 0;
			for (int i = 0; i < squares.size(); i++) {
				double area = Imgproc.contourArea(squares.get(i),
						false);
				if (area > maxArea) {
					maxArea = area;
					maxId = i;
				}

			}
			// Returns as soon as any channel yields a candidate, so later channels are searched
			// only when earlier ones found nothing.
			if (results.size() == 0 && squares.size() > 0) {
				results.add(squares.get(maxId));
				return squares.get(maxId);
			}

		}
		return null;
	}

	/**
	 * approxPolyDP needs floating-point points, so the integer contour is converted to
	 * MatOfPoint2f and the result back to integer points. findLargestQuad passes 2% of the
	 * perimeter as epsilon, e.g. 20 pixels for a 1000-pixel outline.
	 */
	static MatOfPoint approxPolygon(MatOfPoint curve, double epsilon, boolean closed) {
		MatOfPoint2f tempMat = new MatOfPoint2f();
		Imgproc.approxPolyDP(new MatOfPoint2f(curve.toArray()), tempMat,
				epsilon, closed);
		return new MatOfPoint(tempMat.toArray());
	}

	/**
	 * FileOutputStream replaces any existing file at path; quality goes to Bitmap.compress, which
	 * takes 0 to 100.
	 */
	public static void saveJpeg(String path, Bitmap bitmap, int quality)
			throws IOException {
		FileOutputStream out = new FileOutputStream(new File(path));
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		out.close();
	}

	/**
	 * Splits source into planes, copies plane channelNum into a fresh single-plane Mat through the
	 * mixChannels pair (channelNum to 0), and merges that one plane into out, which is left
	 * single-channel.
	 */
	static void extractChannel(Mat source, Mat out, int channelNum) {
		List<Mat> sourceChannels = new ArrayList<Mat>();
		List<Mat> outChannel = new ArrayList<Mat>();
		Core.split(source, sourceChannels);
		outChannel.add(new Mat(sourceChannels.get(0).size(),
				sourceChannels.get(0).type()));
		org.opencv.core.MatOfInt fromTo = new org.opencv.core.MatOfInt(channelNum, 0);
		Core.mixChannels(sourceChannels, outChannel, fromTo);
		Core.merge(outChannel, out);
	}

    /**
     * Decodes only the bounds, then divides along the side that limits the fit: an image wider
     * than the requested aspect divides its height, otherwise its width. E.g. 3000x4000 against
     * 842x1191 has aspect 0.75 > 0.707, so 4000 / 1191 gives 3 by integer division.
     */
    public static int calculateSampleSize(Context context, Uri uri, int reqWidth, int reqHeight) {
        InputStream imageStream = null;   
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
             imageStream = context.getContentResolver().openInputStream(uri);
             BitmapFactory.decodeStream(imageStream, null, options);
        } catch (Exception ex) {
               
        } finally {

            try { 
                imageStream.close(); 
            } catch (Exception ex) {}
        }

         int width = options.outWidth;
         int height = options.outHeight;
         float aspect = (float)width / (float)height;
         float reqAspect = (float)reqWidth / (float)reqHeight;
         int sampleSize = (aspect > reqAspect) ? (height / reqHeight) : (width / reqWidth);
         return sampleSize;
    }	
	
    /**
     * The gray single-channel Mat is expanded back into RGBA by matToBitmap into a new bitmap of
     * the same size, leaving the input untouched.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal)
    {        
        Mat imageMat = new Mat(bmpOriginal.getHeight(), bmpOriginal.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bmpOriginal, imageMat);
        Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_RGB2GRAY);
        Bitmap newBitmap = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imageMat, newBitmap);
        return newBitmap;    
    }	

    /**
     * Output size is the longer of each pair of opposite edge spans: width from the top and bottom
     * x spans, height from the left and right y spans. E.g. corners (10,20), (410,30), (0,520),
     * (420,540) give w = max(400, 420) = 420 and h = max(500, 510) = 510.
     */
    static Bitmap warpPerspective(Bitmap bitmap, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
    	int w = (int)(Math.max(topRight.x - topLeft.x, bottomRight.x - bottomLeft.x));
    	int h = (int)(Math.max(bottomLeft.y - topLeft.y, bottomRight.y - topRight.y));
    	
        Mat inputMat = new Mat(bitmap.getHeight(), bitmap.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap ,inputMat);
        Mat outputMat = new Mat(w, h, CvType.CV_8UC4);        
        
        // Source and destination lists share the order TL, TR, BL, BR; getPerspectiveTransform
        // pairs them by index, so changing one order without the other mirrors or twists the
        // result.
        List<Point> source = new ArrayList<Point>();
        source.add(topLeft);
        source.add(topRight);
        source.add(bottomLeft);
        source.add(bottomRight);
        Mat startM = org.opencv.utils.Converters.vector_Point2f_to_Mat(source);
        
        Point dstTopLeft = new Point(0.0, 0.0);
        Point dstTopRight = new Point(w, 0.0);
        Point dstBottomLeft = new Point(0.0, h);
        Point dstBottomRight = new Point(w, h);   
        
        List<Point> dest = new ArrayList<Point>();
        dest.add(dstTopLeft);
        dest.add(dstTopRight);
        dest.add(dstBottomLeft);
        dest.add(dstBottomRight);
        Mat endM = org.opencv.utils.Converters.vector_Point2f_to_Mat(dest);

        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

       // Size takes width first, so the warped image comes out w wide and h tall, matching the
       // bitmap created next.
       Imgproc.warpPerspective(inputMat, outputMat,perspectiveTransform,new Size(w, h));

        Bitmap output = Bitmap. createBitmap(w, h,Bitmap. Config.ARGB_8888);
        output.setHasAlpha( true);
        Utils.matToBitmap(outputMat, output);       
        return output;
    }
 
    /**
     * Applies a linear contrast stretch to every channel: each value v becomes 1.7 * v + 10,
     * saturated to 0..255, e.g. 100 becomes 180 and 150 becomes 255.
     */
    public static Bitmap adaptiveThreshold(Bitmap bitmap) {
        Mat inputMat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap ,inputMat);
        inputMat.convertTo(inputMat, -70, 1.7, 10.0);
        Bitmap output = Bitmap. createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap. Config.ARGB_8888);
        Utils.matToBitmap(inputMat, output);        
        return output;
    }
    
    /**
     * Otsu's method picks the threshold from the gray histogram, so the 0.0 passed as threshold is
     * ignored and pixels end up 0 or 255.
     */
    public static Bitmap binarize(Bitmap bitmap) {
        Mat inputMat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap ,inputMat);
    	Imgproc.cvtColor(inputMat, inputMat, Imgproc.COLOR_RGB2GRAY);
    	Imgproc.threshold(inputMat, inputMat, 0.0, 255.0, Imgproc.THRESH_OTSU);
        Bitmap output = Bitmap. createBitmap(bitmap.getWidth(), bitmap.getHeight(),Bitmap. Config.ARGB_8888);
        Utils.matToBitmap(inputMat, output);        
        return output;
    }

	/**
	 * Returns the detected quad's vertices in contour order, or the image's own corners in TL, TR,
	 * BL, BR order when detection finds nothing; Arrays.asList yields a fixed-size list.
	 */
	public static List<Point> findCorners(Bitmap bitmap) {
		Mat mat = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap ,mat);		
		List<Point> corners;
		MatOfPoint largestQuad = findLargestQuad(mat, new ArrayList<MatOfPoint>());
		if (largestQuad == null) {
			corners = new ArrayList<Point>();
			corners.add(new Point(0.0, 0.0));
			corners.add(new Point(bitmap.getWidth() - 1, 0.0));
			corners.add(new Point(0.0, bitmap.getHeight() - 1));
			corners.add(new Point(bitmap.getWidth() - 1,
					bitmap.getHeight() - 1));
		} else {
			corners = Arrays.asList(largestQuad.toArray());
		}
		return corners;
	}
}
