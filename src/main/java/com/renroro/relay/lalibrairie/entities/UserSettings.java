/*
 * Holds the reader's display and navigation preferences as one shared object backed by a private
 * SharedPreferences file. The constructor loads every setting once into plain fields, falling back
 * to defaults for keys not yet stored. Getters return only those in-memory fields, while each
 * setter updates its field and then writes that one key through a shared editor with a synchronous
 * commit. Enum settings are persisted as their ordinal and rebuilt with values()[ordinal], so the
 * declaration order of each enum's constants is part of the stored format.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {
	
	/**
	 * Each constant carries an Android animation resource id returned by getAnimation. Its
	 * ordinal, not the id, is what gets persisted.
	 */
	public enum TurnPageAnimation {
		FADE_ANIMATION(android.R.anim.fade_in),
		SLIDE_ANIMATION(android.R.anim.slide_in_left),
		FLIP_ANIMATION(android.R.anim.fade_in);		// A MODIFIER AVEC LE FLIP_ANIMATION
		
		private int animId;
		private TurnPageAnimation(int animId) {
			this.animId = animId;
		}
		public int getAnimation() {
			return this.animId;
		}
	};
	
	/**
	 * AUTO and SMALL both yield 0 from getMargin, so they differ only by ordinal (0 and 1) in
	 * storage.
	 */
	public enum Margin {
		AUTO (0),
		SMALL (0),
		NORMAL (20),
		LARGE (40);
		
		private double margin;
		private Margin(double margin) {
			this.margin = margin;
		}
		public double getMargin() {
			return margin;
		}
		
  };
  
  /**
   * Values act as line-spacing multipliers. THIN sits at ordinal 0, so it is what a fresh install
   * loads.
   */
  public enum Interlining {
		THIN (0.9f),
		NORMAL (1f),
		DOUBLE (2f);
		
		private float interlining;
		private Interlining(float interlining) {
			this.interlining = interlining;
		}
		public float getInterlining() {
			return interlining;
		}
  };
  
  /**
   * The codes 1 to 4 are not what is stored; the ordinal is. JUSTIFY is saved as 3 but
   * getAlignment returns 4.
   */
  public enum Alignment {
  	LEFT (1),
  	RIGHT (2),
  	CENTER (3),
  	JUSTIFY (4);
  	
  	private int alignment;
  	private Alignment(int alignment) {
  		this.alignment = alignment;
  	}

  	public int getAlignment() {
  		return alignment;
  	}

  };
  
  /**
   * Colors are written as 24-bit RGB literals, so the top byte of each int is zero.
   */
  public enum PageStyle {
  	NIGHT (0x000000, 0xFFFFFF),
  	DEFAULT (0xFFFFFF, 0x000000),
  	SEPIA (0xeae4d3, 0x000000);
  	
  	private int backgroundColor;
  	private int textColor;
  	
  	private PageStyle(int backgroundColor, int textColor) {
  		this.backgroundColor = backgroundColor;
  		this.textColor = textColor;
  	}

  	public int getBackgroundColor() {
  		return backgroundColor;
  	}
  	public int getTextColor() {
  		return textColor;
  	}
  	
  }
  
  public enum PageFit {
  	FIT_TO_WIDTH,
    FIT_TO_PAGE
  };

  public enum NavigationMode {
    LEFT_HAND,
    RIGHT_HAND
  };

	/**
	 * These strings are the on-disk keys; renaming one makes previously saved values unreachable
	 * and the default load instead.
	 */
	private final String
			DEFAULT_SKIN = "none",
			SHARED_PREFS = "shared_preferences",
			KEY_PREFS_FONT_SIZE = "font_size",
			KEY_PREFS_PAGE_FIT = "page_fit",
			KEY_PREFS_NIGHT_MODE = "night_mode",
			KEY_PREFS_BRIGHTNESS = "brightness",
			KEY_PREFS_TURN_PAGE_ANIMATION = "turn_page_animation",
			KEY_PREFS_ORIENTATION_LOCK = "orientation_lock",
			KEY_PREFS_MARGIN = "margin",
			KEY_PREFS_INTERLINING = "interlining",
			KEY_PREFS_JUSTIFY = "justify",
			KEY_PREFS_SHOW_PAGE_NUMBER = "show_page_number",
			KEY_PREFS_PUBLISHER_FORMATTING = "publisher_formatting",
			KEY_PREFS_SKIN = "skin",
			KEY_PREFS_SMOOTH_ZOOMING = "smooth_zooming",
			KEY_PREFS_SMOOTH_SCROLLING = "smooth_scrolling",
			KEY_PREFS_ALIGNMENT = "alignment",
			KEY_PREFS_PAGE_STYLE = "page_style",
			KEY_PREFS_EPUB_FONT_NAME = "font_name",
      KEY_PREFS_NAVIGATION_MODE = "navigation_mode";

	/**
	 * Created once in the constructor and shared by every setter, so each commit writes only the
	 * single key just put.
	 */
	private SharedPreferences.Editor settingsEditor;
	private SharedPreferences settings;
	
	/* Epub formatting */
	public static final String DEFAULT_FONT_NAME = "Default font";
	public static final int DEFAULT_FONT_SIZE = 12;
	private int fontSize;
	private PageFit pageFit;
	private boolean isNightMode;
	private int brightness;
	private TurnPageAnimation turnPageAnimation;
	private boolean isOrientationLocked;
	private Margin margin;
	private Interlining interlining;
	private Alignment alignment;
	private PageStyle pageStyle;
	private boolean isJustify;
	private String fontName;
  private NavigationMode navigationMode;
  
	/* Epub detailed formatting */
	private boolean isShowPageNumber;
	private boolean isPublisherFormatting;
	private String currSkin;
	private boolean isSmoothZooming;
	private boolean isSmoothScrolling;
	

	/**
	 * Built lazily by getInstance and kept for the life of the process.
	 */
	private static UserSettings instance;		// Singleton

	/**
	 * Synchronized so concurrent first calls build only one instance. The context given on the
	 * first call is the one used; later contexts are ignored.
	 */
	public synchronized static UserSettings getInstance(Context context){
		if (null == instance){
			instance = new UserSettings(context);
		}
		return instance;
	}
	
	private UserSettings(Context context) {
		// One editor is created here and reused by every setter.
		settings = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		settingsEditor = settings.edit();
		fontSize = settings.getInt(KEY_PREFS_FONT_SIZE, DEFAULT_FONT_SIZE);
		// A stored ordinal outside the enum's range makes values()[n] throw
		// ArrayIndexOutOfBoundsException here, which aborts construction. The same holds for each
		// enum read below.
		pageFit = PageFit.values()[settings.getInt(KEY_PREFS_PAGE_FIT, 0)];
		isNightMode = settings.getBoolean(KEY_PREFS_NIGHT_MODE, false);
		brightness = settings.getInt(KEY_PREFS_BRIGHTNESS, 0);
		turnPageAnimation = UserSettings.TurnPageAnimation.values()[settings.getInt(KEY_PREFS_TURN_PAGE_ANIMATION, 0)];
		isOrientationLocked = settings.getBoolean(KEY_PREFS_ORIENTATION_LOCK, false);
		// Default ordinal 1 selects SMALL, not AUTO.
		margin = Margin.values()[settings.getInt(KEY_PREFS_MARGIN, 1)];
		interlining = Interlining.values()[settings.getInt(KEY_PREFS_INTERLINING, 0)];
		isJustify = settings.getBoolean(KEY_PREFS_JUSTIFY, false);
		isShowPageNumber = settings.getBoolean(KEY_PREFS_SHOW_PAGE_NUMBER, false);
		isPublisherFormatting = settings.getBoolean(KEY_PREFS_PUBLISHER_FORMATTING, false);
		currSkin = settings.getString(KEY_PREFS_SKIN, DEFAULT_SKIN);
		isSmoothZooming = settings.getBoolean(KEY_PREFS_SMOOTH_ZOOMING, false);
		isSmoothScrolling = settings.getBoolean(KEY_PREFS_SMOOTH_SCROLLING, false);
		alignment = Alignment.values()[settings.getInt(KEY_PREFS_ALIGNMENT, 0)];
		// Default ordinal 1 selects DEFAULT, the white-background style.
		pageStyle = PageStyle.values()[settings.getInt(KEY_PREFS_PAGE_STYLE, 1)];
		// Defaults to null rather than DEFAULT_FONT_NAME, so callers must handle a missing font
		// name.
		fontName = settings.getString(KEY_PREFS_EPUB_FONT_NAME, null);
    // Default ordinal 1 selects RIGHT_HAND.
    navigationMode = NavigationMode.values()[settings.getInt(KEY_PREFS_NAVIGATION_MODE, 1)];
	}

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Like every setter, it assigns the field first and then commits synchronously, so the new value
   * is on disk before the call returns.
   */
  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
    settingsEditor.putInt(KEY_PREFS_FONT_SIZE, fontSize);
    settingsEditor.commit();
  }

  public PageFit getPageFit() {
    return pageFit;
  }

  /**
   * A null argument is assigned to the field, then ordinal() throws NullPointerException, so
   * nothing is persisted.
   */
  public void setPageFit(PageFit pageFit) {
    this.pageFit = pageFit;
    settingsEditor.putInt(KEY_PREFS_PAGE_FIT, pageFit.ordinal());
    settingsEditor.commit();
  }

  public boolean isNightMode() {
    return isNightMode;
  }

  public void setNightMode(boolean isNightMode) {
    this.isNightMode = isNightMode;
    settingsEditor.putBoolean(KEY_PREFS_NIGHT_MODE, isNightMode);
    settingsEditor.commit();
  }

  public int getBrightness() {
    return brightness;
  }

  public void setBrightness(int brightness) {
    this.brightness = brightness;
    settingsEditor.putInt(KEY_PREFS_BRIGHTNESS, brightness);
    settingsEditor.commit();
  }

  public TurnPageAnimation getTurnPageAnimation() {
    return turnPageAnimation;
  }

  public void setTurnPageAnimation(TurnPageAnimation turnPageAnimation) {
    this.turnPageAnimation = turnPageAnimation;
    settingsEditor.putInt(KEY_PREFS_TURN_PAGE_ANIMATION, turnPageAnimation.ordinal());
    settingsEditor.commit();
  }

  public boolean isOrientationLocked() {
    return isOrientationLocked;
  }

  public void setOrientationLocked(boolean isOrientationLocked) {
    this.isOrientationLocked = isOrientationLocked;
    settingsEditor.putBoolean(KEY_PREFS_ORIENTATION_LOCK, isOrientationLocked);
    settingsEditor.commit();
  }

  public Margin getMargin() {
    return margin;
  }

  public void setMargin(Margin margin) {
    this.margin = margin;
    settingsEditor.putInt(KEY_PREFS_MARGIN, margin.ordinal());
    settingsEditor.commit();
  }

  public Interlining getInterlining() {
    return interlining;
  }

  public void setInterlining(Interlining interlining) {
    this.interlining = interlining;
    settingsEditor.putInt(KEY_PREFS_INTERLINING, interlining.ordinal());
    settingsEditor.commit();
  }

  public Alignment getAlignment() {
    return alignment;
  }

  public void setAlignment(Alignment alignment) {
    this.alignment = alignment;
    settingsEditor.putInt(KEY_PREFS_ALIGNMENT, alignment.ordinal());
    settingsEditor.commit();
  }

  public PageStyle getPageStyle() {
    return pageStyle;
  }

  public void setPageStyle(PageStyle pageStyle) {
    this.pageStyle = pageStyle;
    settingsEditor.putInt(KEY_PREFS_PAGE_STYLE, pageStyle.ordinal());
    settingsEditor.commit();
  }

  public boolean isJustify() {
    return isJustify;
  }

  public void setJustify(boolean isJustify) {
    this.isJustify = isJustify;
    settingsEditor.putBoolean(KEY_PREFS_JUSTIFY, isJustify);
    settingsEditor.commit();
  }

  public boolean isShowPageNumber() {
    return isShowPageNumber;
  }

  public void setShowPageNumber(boolean isShowPageNumber) {
    this.isShowPageNumber = isShowPageNumber;
    settingsEditor.putBoolean(KEY_PREFS_SHOW_PAGE_NUMBER, isShowPageNumber);
    settingsEditor.commit();
  }

  public boolean isPublisherFormatting() {
    return isPublisherFormatting;
  }

  public void setPublisherFormatting(boolean isPublisherFormatting) {
    this.isPublisherFormatting = isPublisherFormatting;
    settingsEditor.putBoolean(KEY_PREFS_PUBLISHER_FORMATTING, isPublisherFormatting);
    settingsEditor.commit();
  }

  public String getCurrSkin() {
    return currSkin;
  }

  /**
   * Passing null makes putString remove the key, so the next load falls back to DEFAULT_SKIN.
   */
  public void setCurrSkin(String currSkin) {
    this.currSkin = currSkin;
    settingsEditor.putString(KEY_PREFS_SKIN, currSkin);
    settingsEditor.commit();
  }

  public boolean isSmoothZooming() {
    return isSmoothZooming;
  }

  public void setSmoothZooming(boolean isSmoothZooming) {
    this.isSmoothZooming = isSmoothZooming;
    settingsEditor.putBoolean(KEY_PREFS_SMOOTH_ZOOMING, isSmoothZooming);
    settingsEditor.commit();
  }

  public boolean isSmoothScrolling() {
    return isSmoothScrolling;
  }

  public void setSmoothScrolling(boolean isSmoothScrolling) {
    this.isSmoothScrolling = isSmoothScrolling;
    settingsEditor.putBoolean(KEY_PREFS_SMOOTH_SCROLLING, isSmoothScrolling);
    settingsEditor.commit();
  }

  /**
   * Passing null removes the key, and the next load gets null back from the constructor's default.
   */
  public void setFontName(String fontName) {
    this.fontName = fontName;
    settingsEditor.putString(KEY_PREFS_EPUB_FONT_NAME, fontName);
    settingsEditor.commit();
  }

  public String getFontName() {
    return fontName;
  }

  public NavigationMode getNavigationMode() {
    return navigationMode;
  }

  /**
   * Stores the ordinal, so LEFT_HAND is saved as 0 and RIGHT_HAND as 1.
   */
  public void setNavigationMode(NavigationMode navigationMode) {
    this.navigationMode = navigationMode;
    settingsEditor.putInt(KEY_PREFS_NAVIGATION_MODE, navigationMode.ordinal());
    settingsEditor.commit();
  }
}
