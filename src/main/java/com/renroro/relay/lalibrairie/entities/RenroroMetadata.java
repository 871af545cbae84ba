/*
 * Lists the supported book formats. Each constant carries a lowercase extension string that
 * toString returns and fromString matches, and each maps to a MIME type.
 */
package com.renroro.relay.lalibrairie.entities;

public enum RenroroMetadata
{
	RENRORO_PDF("pdf"),
	RENRORO_EPUB("epub"),
	RENRORO_UNKNOWN("unknown");

	private final String	extention;

	private RenroroMetadata(String extention)
	{
		this.extention = extention;
	}

	/**
	 * Returns the extension, so RENRORO_PDF gives "pdf" and fromString(x.toString()) gives back x
	 * for every constant.
	 */
	public String toString()
	{
		return this.extention;
	}

	/**
	 * Matching is exact and case-sensitive. null or any other text gives RENRORO_UNKNOWN, never
	 * null.
	 */
	public static RenroroMetadata fromString(String text)
	{
		if (text != null)
		{
			for (RenroroMetadata c : RenroroMetadata.values())
			{
				if (c.extention.equals(text))
				{
					return c;
				}
			}
		}
		return RENRORO_UNKNOWN;
	}

	public String toMimeType()
	{
		String mimeType;
		switch (this)
		{
		case RENRORO_EPUB:
			mimeType = "application/epub+zip";
			break;

		case RENRORO_PDF:
			mimeType = "application/pdf";
			break;

		// Only RENRORO_UNKNOWN reaches this branch, and it yields the same literal as its
		// extension.
		default:
			mimeType = "unknown";
		}

		return mimeType;
	}
}
