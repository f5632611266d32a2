/*
 * Keeps a list of listeners and calls each one in order on fire. Removals requested during a fire
 * are queued and applied after the loop.
 */
package io.renvaza.os;

import java.util.ArrayList;
import java.util.List;

public class Event<Sender, Parameter>
{
	
    public interface Listener<Sender, Parameter>
    {
        void onEvent(Sender sender, Parameter param);
    }

    private final List<Listener<Sender, Parameter>> mListeners;
    private final List<Listener<Sender, Parameter>> mRemoveListeners;
    private boolean mFiring;
    
    public Event()
    {
        mListeners = new ArrayList<Listener<Sender, Parameter>>();
        mRemoveListeners = new ArrayList<Listener<Sender, Parameter>>();
        mFiring  = false;
    }
    
    public void addListener(final Listener<Sender, Parameter> listener)
    {
        // Duplicates, compared by equals, are ignored, so a listener is called once per fire.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }
    
    public void removeListener(final Listener<Sender, Parameter> listener)
    {
        // Removing a listener mid-fire would shift indices in the loop, so it is queued instead
        // and still called for the current fire.
        if (mFiring)
            mRemoveListeners.add(listener);
        else
            mListeners.remove(listener);
    }
    
    public void fire(final Sender sender, final Parameter param)
    {
        int count;
        
        mFiring = true;
        
        // The count is fixed before the loop, so listeners added during a fire are appended past
        // it and first run on the next fire.
        count = mListeners.size();
        for (int i = 0; i < count; i++)
            mListeners.get(i).onEvent(sender, param);
        
        mFiring = false;
        
        if (!mRemoveListeners.isEmpty())
        {
            mListeners.removeAll(mRemoveListeners);
            mRemoveListeners.clear();
        }
    }
}
