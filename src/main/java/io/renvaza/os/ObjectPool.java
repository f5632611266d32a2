/*
 * Pools items for use on one thread, without locks. obtain takes a holder from the idle list,
 * first creating mBucketSize new items through the factory whenever that list is empty. It then
 * moves the holder to the active list with its item slot cleared. recycle moves any active holder
 * back to the idle list and stores the returned item in it. Holders only track counts, not which
 * item went where, and size reports every item ever created.
 */
package io.renvaza.os;

public class ObjectPool<T> {
    public interface ItemFactory<T> {
        T newItem();
    }

    private static class ItemHolder<T> {
        private ItemHolder<T> mNext;
        private T mItem;

        ItemHolder(T item) {
            mItem = item;
        }
    }

    private final ItemFactory<T> mItemFactory;


    private final int mBucketSize;


    private ItemHolder<T> mActives;
    private ItemHolder<T> mIdles;


    private int mSize = 0;

    public ObjectPool(ItemFactory<T> factory, int bucketSize) {
        mItemFactory = factory;
        mBucketSize = bucketSize;
    }

    public final int size() {
        return mSize;
    }

    private void addBucket() {
        mSize += mBucketSize;
        for (int i = 0; i < mBucketSize; i++) {
            ItemHolder<T> holder = new ItemHolder<T>(mItemFactory.newItem());
            holder.mNext = mIdles;
            mIdles = holder;
        }
    }

    public T obtain() {
        if (mIdles == null) {
            addBucket();
        }

        ItemHolder<T> holder = mIdles;
        mIdles = holder.mNext;

        holder.mNext = mActives;
        mActives = holder;

        T item = holder.mItem;
        holder.mItem = null;

        return item;
    }

    public void recycle(T item) {
        // Returning more items than were obtained throws.
        if (mActives == null) {
            throw new RuntimeException();
        }

        ItemHolder<T> holder = mActives;
        mActives = holder.mNext;

        holder.mNext = mIdles;
        mIdles = holder;

        holder.mItem = item;
    }
}
