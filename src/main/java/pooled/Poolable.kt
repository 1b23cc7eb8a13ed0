package pooled

/** Marks objects that may be released into an [app.pool.ObjectPool]. */
interface Poolable
