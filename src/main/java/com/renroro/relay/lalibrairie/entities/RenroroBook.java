/*
 * A serializable book record for the local library. It holds an id, title, author, cover bytes,
 * file path, reading position string, finished flag, EAN, trial flag, format and external flag.
 * The two static helpers each write a single column of the book row with a given id through the
 * content resolver at DBSettings.CONTENT_BOOKS_TABLE_URI. They never touch a RenroroBook instance,
 * so an object loaded earlier keeps its old values until it is reloaded.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.renroro.relay.lalibrairie.db.DBSettings;

import java.io.Serializable;

public class RenroroBook implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Stays 0 until setId; the static helpers take the id separately and append it to the books
	 * URI to address one row.
	 */
	private long				id					= 0;
	private String				title;
	private String				author;
	/**
	 * Raw cover bytes are part of the serialized object, along with every other non-transient
	 * field.
	 */
	private byte[]				cover;
	private String				path;
	private String				position;
	/**
	 * An int rather than a boolean; the same value type is written to the is_finished column by
	 * setBookTerminated.
	 */
	private int					m_isTerminated;
	private String				mEAN;
	private boolean				isTrial;

	private RenroroMetadata		metadata;

	private boolean				isExternal;

	public RenroroBook()
	{
	}

	public RenroroBook(String path)
	{
		this.path = path;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public byte[] getCover()
	{
		return cover;
	}

	public void setCover(byte[] cover)
	{
		this.cover = cover;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAuthor()
	{
		return author;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public String getPosition()
	{
		return position;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public int getTerminated()
	{
		return m_isTerminated;
	}

	public void setTerminated(int isterminated)
	{
		m_isTerminated = isterminated;
	}

	public RenroroMetadata getMetadata()
	{
		return metadata;
	}

	public void setMetadata(RenroroMetadata metadata)
	{
		this.metadata = metadata;
	}

	public static void setBookTerminated(Context context, long id, int isterminated)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("is_finished", isterminated);
			// With the id appended to the URI and a null selection, the update targets that single
			// row. The returned row count is ignored, and an SQLException makes the method return
			// with no signal to the caller.
			context.getContentResolver().update(ContentUris.withAppendedId(DBSettings.CONTENT_BOOKS_TABLE_URI, id), values, null, null);
		}
		catch (SQLException e)
		{
			return;
		}
	}

	public static void updateLastReadDate(Context context, long id, long lastRead)
	{
		try
		{
			ContentValues values = new ContentValues();
			// The value is stored exactly as passed; its unit is whatever the caller uses.
			values.put("last_read", lastRead);
			context.getContentResolver().update(ContentUris.withAppendedId(DBSettings.CONTENT_BOOKS_TABLE_URI, id), values, null, null);
		}
		catch (SQLException e)
		{
			return;
		}
	}

	public boolean isExternal()
	{
		return isExternal;
	}

	/**
	 * There is no way to clear the flag, so once a book is marked external it stays so for this
	 * object's life.
	 */
	public void setAsExternal()
	{
		this.isExternal = true;
	}

	public void setEAN(String ean)
	{
		mEAN = ean;
	}
	
	public void setTrial(boolean trial) 
	{
		isTrial = trial;
	}

	public String getEAN()
	{
		return mEAN;
	}
	
	public boolean isTrial()
	{
		return isTrial;
	}

}
