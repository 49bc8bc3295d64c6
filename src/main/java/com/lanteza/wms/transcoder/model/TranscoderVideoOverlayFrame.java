/*
 * Puts overlay pixels into a TranscoderNativeVideoFrame as four-byte BGRA data with a destination
 * placement; the pixels come either from an image file or from a caller-supplied array. The image
 * path may hold variables, which are expanded once against the application instance and cached
 * until the path changes. loadImage reads and converts the file and records its modification time.
 * isImageFileUpdated compares that time with the file, so a caller can reload with forceUpdate. A
 * private lock guards the fields in the synchronized methods, and the destination position, size
 * and alignment accessors pass through to the native frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cache of imagePath after variable expansion; null means the path must be resolved again, and
	 * setImagePath forces this by clearing it.
	 */
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Modification time of the file last loaded; -1 means nothing has been loaded yet, which makes
	 * isImageFileUpdated return false.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True when the overlay has no visible pixel. It is set either by an opacity of zero or less
	 * in the constructor or from the alpha values of the loaded image.
	 */
	private boolean transparent = false;

	/**
	 * Leaves imagePath null, so loadImage does nothing until a path is set.
	 */
	public TranscoderVideoOverlayFrame()
	{
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{	
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}
	
	/**
	 * Wraps caller-supplied pixels at four bytes per pixel, the same layout loadImage produces, so
	 * data must hold width*height*4 bytes. The destination size is set equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] data)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(data);
			videoFrame.setStride(width<<2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = videoFrame.isLoaded();
		}
		return result;
	}
	
	/**
	 * Both callers check imagePath for null before calling. The substitutions come from the
	 * virtual host name and home path when a vhost exists, plus the application name and the
	 * instance name. The expanded result is stored, so later calls return it directly. Java
	 * monitors are reentrant, so the callers can call this from inside their own synchronized
	 * blocks on the same lock.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		String result;
		synchronized(lock)
		{
			result = resolvedImagePath;
			if (result == null)
			{
				result = imagePath;
		    	if (result.indexOf("")>=0)
		    	{
					Map<String, String> customConfigSubstitutions = new HashMap<String, String>();
		
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						customConfigSubstitutions.put(Base64.valueOf("",536/86), vhost.getName());
						customConfigSubstitutions.put(Base64.valueOf("",-13-(-1)), vhost.getHomePath());
					}
		
					customConfigSubstitutions.put(Base64.valueOf("",779/184), appInstance.getApplication().getName());
					if (this != null)
						customConfigSubstitutions.put(FileChunk.getChars(41*53,""), appInstance.getName());
					result = SystemUtils.expandEnvironmentVariables(result,customConfigSubstitutions);
		    	}
				resolvedImagePath = result;
			}
		}
		return result;
	}

	/**
	 * Returns false when nothing has been loaded, when there is no path, when the file is missing
	 * or when an exception occurs; exceptions are logged.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean result = false;
		try
		{
			synchronized(lock)
			{
				if (lastModDate != -1 && imagePath != null)
				{
					String resolvedPath = resolveImagePath(appInstance);
					File file = new File(resolvedPath);
					if (file.exists())
						result = (file.lastModified() != lastModDate);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(39*15,"") + e.toString());
		}
		
		return result;
	}

	public void loadImage(IApplicationInstance appInstance)
	{
		loadImage(appInstance, false);
	}
	
	public void loadImage(IApplicationInstance appInstance, boolean forceUpdate)
	{
		try
		{
			synchronized(lock)
			{
				// Returns early when the frame is already loaded and no forced update was
				// requested, or when there is no path.
				if (!(forceUpdate || !videoFrame.isLoaded()) || imagePath == null)
					return;
				String resolvedPath = resolveImagePath(appInstance);
				File overlayImageFile = new File(resolvedPath);
				// For a missing or unreadable file the error is logged, and any previously loaded
				// frame stays in place.
				if (!overlayImageFile.exists())
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(63*47,"")+appInstance.getContextStr()+Base64.valueOf("",735/201)+resolvedPath);
				}
				else
				{
					BufferedImage image = ImageIO.read(overlayImageFile);
					if (image == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",63+72)+appInstance.getContextStr()+Base64.valueOf("",414/112)+resolvedPath);
					}
					else
					{
						// Recorded before the pixels are converted; this is the time
						// isImageFileUpdated later compares against.
						lastModDate = overlayImageFile.lastModified();
						int overlayImageWidth = image.getWidth();
						int overlayImageHeight = image.getHeight();
						byte[] bgra = new byte[(overlayImageWidth*overlayImageHeight)<<2];
						boolean isInvisible = true;
						int i = 0;
						for(int y=0;y<overlayImageHeight;y++)
						{
							for(int x=0;x<overlayImageWidth;x++)
							{
								// getRGB returns packed ARGB. The bytes are written low to high as
								// blue, green, red and alpha, so pixel i occupies bytes 4i to
								// 4i+3, row by row.
								int rgbPixel = image.getRGB(x,y); //argb
							    bgra[(i<<2)+0] = (byte)(rgbPixel & 0xFF);
							    bgra[(i<<2)+1] = (byte)((rgbPixel >> 8) & 0xFF);
							    bgra[(i<<2)+2] = (byte)((rgbPixel >> 16) & 0xFF);
							    int alpha = (rgbPixel >> 24) & 0xFF;
							    // An opacity below 100 scales alpha down, so alpha 255 at opacity
							    // 50 becomes 127, because integer division truncates.
							    if (opacity < 100)
							    	alpha = (alpha * opacity) / 100;
							    if (alpha > 0)
							    	isInvisible = false;
							    bgra[(i<<2)+3] = (byte)alpha;
							    i++;
							}
						}
						// For an image with no pixels the transparent flag keeps its previous
						// value.
						if (i>0)
							transparent = isInvisible;
						
						// A destination size set beforehand is kept; only an unset size (zero or
						// negative) takes the image size.
						if (videoFrame.getDstWidth() <= 0)
							videoFrame.setDstWidth(overlayImageWidth);
						if (videoFrame.getDstHeight() <= 0)
							videoFrame.setDstHeight(overlayImageHeight);
	
						videoFrame.setFourcc(1095911234L);
						videoFrame.setBytes(bgra);
						videoFrame.setStride(overlayImageWidth<<2);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(overlayImageWidth);
						videoFrame.setHeight(overlayImageHeight);
						
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any exception during loading, including a failure to decode the image, is logged and
			// not rethrown.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.valueOf("",32+38) + e.toString());
		}
	}
	
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}
	
	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}
	
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}
	
	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}
	
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath; 
			this.resolvedImagePath = null;
		}
	}
	
	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}
	
	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return transparent;
	}
}
