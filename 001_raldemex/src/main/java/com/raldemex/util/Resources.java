package com.raldemex.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;

/** A class which encapsulates resource bundles (for i18n) within an image directory
 * (for i18n icons or other internationalizable images). 
 * <p>Resources may be accessed as Strings (e.g. for UI labels, or for internationalized
 * error messages), as ImageIcons or as Images. For ImageIcons, different styles are available.
 * @see Images
 */
public class Resources
{
	/** Our localizable logging class.
	 */
	private static final Logger LOGGER = Logger.getLogger(Resources.class);

	/** Prefix for missing resources. */
	protected static final String MISSING_RESOURCE_PREFIX = "?";

	/** Different styles of icon rendering available with
	 * Resources.
	 */
	public static enum IconStyle {
		DISABLED, ENABLED, COLORED, DEFAULT
	}

	/** Blank 16x16 icon. */
	private static ImageIcon INT_BLANK_16x16_ICON = null;

	/** Return a blank 16x16 icon. */
	public static final ImageIcon getBlank16x16Icon() {
		if (INT_BLANK_16x16_ICON==null) {
			INT_BLANK_16x16_ICON = new ImageIcon(Images.BLANK.getResourceURL());
		}
		return INT_BLANK_16x16_ICON;
	}

	/** A cache of previously created formatters, keyed by resource name, to avoid
	 * having to reparse their format when the key is used again. 
	 * Weak so we don't spend a fortune on memory. */
	protected Map<String,MessageFormat> formatterCache = new WeakHashMap<String,MessageFormat>();
	// /////////////////////////////////////////////////////////////////////////
	// Instance data
	// /////////////////////////////////////////////////////////////////////////
	/** The name of the resource bundle in which finds resources. */
	protected String resourceBundleName;
	/** The (internal Java) resource path for our image directory. */
	protected String imageResourcePath;


	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////
	/** Resources for a specified bundle name and image resource path. */
	public Resources(String resourceBundleName, String imageResourcePath) {
		this.resourceBundleName = resourceBundleName;
		if (imageResourcePath != null) {
			if (!imageResourcePath.endsWith("/")) {
				imageResourcePath+= "/";
			}
			if (!imageResourcePath.startsWith("/")) {
				imageResourcePath = "/" + imageResourcePath;
			}
		}
		this.imageResourcePath = imageResourcePath;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////
	/** This method returns the string resource at resourceName, formatted
	 * with the given arguments if any are present.
	 * <p>
	 * If the resource can't be found, the result is the resource name with a
	 * leading occurrence of {@link #MISSING_RESOURCE_PREFIX}.
	 *
	 * @param resourceName   The name of the resource required.
	 * @param arguments The arguments to the arguments in the statement.
	 * @return The value of the resource identified by resourceName, or the
	 *         prefixed resource name if not found.
	 */
	public String getString(String resourceName, Object... arguments) {
		String message = getStringWithDefault(resourceName, null, arguments);

		if (message==null) {
			message = MISSING_RESOURCE_PREFIX + resourceName;
			LOGGER.warn("Resources.getString(): MISSING RESOURCE \""+resourceName+"\"");
		}
		return message;
	}

	/** Like getString() but returns a given default value
	 * if no resource value is present for the named value.
	 */
	public String getStringWithDefault(String resourceName, String defaultValue, Object... arguments) {
		// arguments very commonly not present, so we save lots of work
		// by only checking the formatter cache if arguments are
		// actually present
		if (arguments!=null && arguments.length > 0) {
			MessageFormat cached = formatterCache.get(resourceName);
			if (cached!=null) {
				return cached.format(arguments);
			}
		}

		// exits if the resource bundle cannot be loaded
		try {
			ResourceBundle.getBundle(resourceBundleName);
		} catch (Exception e) {
			LOGGER.fatal("Could not retrieve Resource Bundle \""+resourceBundleName+"\"");
			LOGGER.debug("Resources.getStringWithDefault(): Error was:", e);
			System.err.println("Fatal error: could not retrieve Resource Bundle \""+resourceBundleName+"\"");
			System.exit(1);
		}

		String message = I18N.getString(resourceBundleName, resourceName, defaultValue);

		if (message == null) {
			return defaultValue;
		}
		if (arguments != null && arguments.length>0) {
			MessageFormat formatter = new MessageFormat(message);
			formatterCache.put(resourceName, formatter);
			return formatter.format(arguments);
		} else {
			return message;
		}
	}

	/** Return a NOT NULL icon for resourceName - or a blank 16x16 icon, for
	 * the given resourceName.
	 */
	public ImageIcon getIcon(String resourceName) {
		return getIcon(resourceName, IconStyle.DEFAULT);
	}


	/** Returns a NOT NULL icon for the given standard image - or a blank
	 *  16x16 icon if the image cannot be loaded.
	 */
	public ImageIcon getCommonIcon(Images image) {
	  Image result = getCommonImage(image);
	  if (result==null) {
		  return getBlank16x16Icon();
	  } else {
		  return new ImageIcon(result);
	  }
	}

	/** Returns the image for the given standard image, or null if it
	 *  cannot be found or loaded.
	 */
	public Image getCommonImage(Images image) {
		URL resourceURL = image.getResourceURL();
		LOGGER.debug("Resources.getCommonIcon("+image+"): URL="+resourceURL);
		Image result = null;
		if (resourceURL == null) {
			LOGGER.warn("Image resource not found: "+image);
		} else {
			try {
				result = Toolkit.getDefaultToolkit().createImage(resourceURL);
			} catch (Throwable t) {
				LOGGER.error("Image resource not loadable: "+image);
				LOGGER.debug("Resources.getCommonIcon(): error was:", t.getCause());
			}
		}
		return result;
	}
	
	/** Returns a list of standard {@link Image}s from the specified code
	 */
	public List<Image> getCommonImageList(Images... images) {
		ArrayList<Image> list = new ArrayList<Image>();
		for (Images i: images) {
			list.add(getCommonImage(i));
		}
		return list;
	}

	/**
	 * Returns an {@link ImageIcon} for a resource identified by the given String
	 *
	 * Returns a NOT NULL icon for resourceName - or a blank 16x16 icon, for
	 * the given resourceName.
	 */
	public ImageIcon getIcon(String resourceName, IconStyle style) {
		if (imageResourcePath==null) {
			LOGGER.info("Cannot find icon - no image path configured for "+this);
			return getBlank16x16Icon();
		}

		String iconFile = getStringWithDefault(resourceName, null);

		// whoops - a missing resource and the key is not an icon.
		if (iconFile==null) {
			LOGGER.info("Resources.getCommonIcon: missing resource: \""+resourceName+"\"");
			return getBlank16x16Icon();
		} else {
			switch(style) {
			case ENABLED:
				return getImageIcon(imageResourcePath+"enabled/"+iconFile);
			case DISABLED:
				return getImageIcon(imageResourcePath+"disabled/"+iconFile);
			case COLORED:
				return getImageIcon(imageResourcePath+"colored/"+iconFile);
			case DEFAULT:
				return getImageIcon(imageResourcePath+iconFile);
			default:
				LOGGER.error("Resources.getIcon(): Unknown icon style: "+style);
				return getBlank16x16Icon();
			}
		}
	}

	protected static ImageIcon getImageIcon(String path) {
		Image image = getImage(path);
		return (image == null?Resources.getBlank16x16Icon():new ImageIcon(image));
	}
	
	protected static Image getImage(String path) {
		URL resourceURL = Resources.class.getResource(path);
		LOGGER.debug("Resources.getImage(path = "+path+"): URL="+resourceURL);
		if (resourceURL == null) {
			LOGGER.warn("Image resource not found: "+path);
			return null;
		} else {
			try {
				return Toolkit.getDefaultToolkit().createImage(resourceURL);
			} catch (Throwable t) {
				LOGGER.error("Image resource not loadable: "+path);
				LOGGER.debug("Resources.getImage(): error was:", t.getCause());
				return null;
			}
		}
	}

	public static Resources getCommonResources() {
		if (commonResources==null) {
			commonResources = new Resources(Resources.class.getName(), null);
		}
		return commonResources;
	}

	protected static Resources commonResources = null;

}
