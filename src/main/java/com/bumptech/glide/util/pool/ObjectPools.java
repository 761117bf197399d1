package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/** A collection of factory methods for creating various object pools. */
public final class ObjectPools {
  /**
   * One shared instance serves every element type; the unchecked cast in emptyResetter is harmless
   * because reset never touches its argument.
   */
  private static final Resetter<Object> NO_OP_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(Object object) {
          // Do nothing.
        }
      };

  /** Returns a list pool with the given max size that clears lists when they are released. */
  public static <T> Pools.Pool<List<T>> newListPool(int size) {
    // Lists are cleared on release, so a list taken from the pool always starts empty. At most
    // size lists are kept.
    return newPool(
        new Pools.SimplePool<List<T>>(size),
        new Factory<List<T>>() {
          @Override
          public List<T> create() {
            return new ArrayList<>();
          }
        },
        new Resetter<List<T>>() {
          @Override
          public void reset(List<T> object) {
            object.clear();
          }
        });
  }

  /** Returns a pool with the given max size using the given creating function. */
  public static <T extends Poolable> Pools.Pool<T> newPool(int size, Factory<T> factory) {
    return newPool(new Pools.SimplePool<T>(size), factory);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Poolable> Pools.Pool<T> newPool(
      Pools.Pool<T> pool, Factory<T> factory) {
    return newPool(pool, factory, ObjectPools.<T>emptyResetter());
  }

  /** Returns a pool with the given actual pool, creation method and specific resetting method. */
  private static <T> Pools.Pool<T> newPool(
      Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPool<>(pool, factory, resetter);
  }

  /** Returns a resetter that leaves objects unchanged. */
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    return (Resetter<T>) NO_OP_RESETTER;
  }

  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pools.Pool<T> pool;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // An empty pool yields null, so a new object is created; the pool itself only fills through
      // release.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Marks the object as in use, whether it came from the pool or from the factory.
      if (result instanceof Poolable) {
        ((Poolable) result).getVerifier().setRecycled(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The object is marked released and reset even when the backing pool is full and refuses it.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getVerifier().setRecycled(true /*isReleased*/);
      }
      resetter.reset(instance);
      return pool.release(instance);
    }
  }

  /**
   * An interface that can be used to reset objects before they are returned to a {@link
   * Pools.Pool} for reuse.
   */
  public interface Resetter<T> {
    /** Reset state and internal data structures to allow the object to be reused. */
    void reset(T object);
  }

  /**
   * An interface used to allocate new instances of a particular object when there are no more
   * instances available in the pool.
   */
  public interface Factory<T> {
    T create();
  }

  /** An interface for pooled objects whose released state is tracked by a verifier. */
  public interface Poolable {
    StateVerifier getVerifier();
  }

  /** Returns a list pool with a max size of 20. */
  public static <T> Pools.Pool<List<T>> defaultListPool() {
    return newListPool(20 /*size*/);
  }

}
