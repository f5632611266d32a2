/*
 * Pools up to mCapacity items across threads, making each change under a SpinLock. mActiveHolders
 * holds the stored items and mIdleHolders holds emptied holders kept for reuse. obtain pops a
 * stored item, or, when none is stored, unlocks and creates one through the factory. recycle
 * stores the item only while mSize, the stored count, is below mCapacity, and drops it otherwise.
 * Example: with capacity 2, three recycles and no obtain keep two items.
 */
package io.renvaza.os;

public class SafeObjectPool<T> {
    public interface ItemFactory<T> {
        T createItem();
    }

    private static class ItemHolder<T> {
        private ItemHolder<T> next;
        private T item;
    }

    private ItemHolder<T> mActiveHolders = null;
    private ItemHolder<T> mIdleHolders = null;

    private final SpinLock mLock = new SpinLock();

    private final ItemFactory<T> mItemFactory;
    private final int mCapacity;

    private int mSize = 0;

    public SafeObjectPool(ItemFactory<T> factory, int capacity) {
        mItemFactory = factory;
        mCapacity = capacity;
    }

    public T obtain() {
        mLock.lock();
        ItemHolder<T> holder = mActiveHolders;
        if (holder != null) {
            mActiveHolders = holder.next;

            T item = holder.item;
            holder.next = mIdleHolders;
            holder.item = null;
            mIdleHolders = holder;
            --mSize;

            mLock.unlock();
            return item;
        } else {
            mLock.unlock();
            return mItemFactory.createItem();
        }
    }

    public void recycle(T item) {
        mLock.lock();
        if (mSize < mCapacity) {
            ++mSize;

            ItemHolder<T> holder = mIdleHolders;
            if (holder == null) {
                holder = new ItemHolder<>();
            } else {
                mIdleHolders = holder.next;
            }

            holder.next = mActiveHolders;
            holder.item = item;
            mActiveHolders = holder;
        }
        mLock.unlock();
    }
}
