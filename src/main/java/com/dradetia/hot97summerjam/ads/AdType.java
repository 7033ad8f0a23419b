package com.dradetia.hot97summerjam.ads;

public enum AdType
{
	ANY(0),
	BANNER_BOTTOM(1),
	INTERSTITIAL(2),
	BANNER_LEFT(3),
	LIST_ITEM(4);

	private int code = 0;

	private AdType(final int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}

	/**
	 * Returns null for a code with no constant.
	 */
	public static AdType fromCode(final int code)
	{
		AdType[] values = AdType.values();
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].getCode() == code)
			{
				return values[i];
			}
		}
		return null;
	}

	/**
	 * Builds an instance of the Ad subclass for the given AdType, or null if
	 * the type has none.
	 */
	protected static Ad createAd(final AdType type)
	{
		Ad ad = null;
		// A null type throws NullPointerException from the switch. Types with no Ad class return
		// null.
		switch (type)
		{
			case INTERSTITIAL:
				ad = new InterstitialAd();
				break;
			case BANNER_BOTTOM:
				ad = new BannerAd();
				break;
			default:
				break;
		}
		return ad;
	}
}
