/*
 * Message kind that carries a Runnable rather than a type code and an argument.
 */
package io.renvaza.os;

class CallbackMessage extends AbstractMessage
{
	final Runnable mCallback;

	CallbackMessage(Runnable r)
	{
		mCallback = r;
	}
}
