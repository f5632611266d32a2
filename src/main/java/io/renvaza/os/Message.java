/*
 * Message kind with an int type code, which AsyncTask's handler switches on, plus an optional
 * argument.
 */
package io.renvaza.os;

public class Message extends AbstractMessage
{
	public final int mType;
	public final Object mArg;

	public Message(int type)
	{
		this(type, null);
	}

	public Message(int type, Object arg)
	{
		mType = type;
		mArg = arg;
	}
}
