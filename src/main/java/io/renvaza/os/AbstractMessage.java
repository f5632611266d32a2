/*
 * Shared base for message kinds: a target Handler and a long mWhen value.
 */
package io.renvaza.os;

abstract class AbstractMessage
{
	Handler mTarget;
	long mWhen;
}
