package unnamed;

/**
   * An entry of a hash table: key, value and hash code, linked to the next
   * entry of the same bucket.
   */
final class HashEntry
{
  /** The hash code of this entry. */
  public final int hash;
  /** The key. */
  public final Object key;

  /** The value. */
  public Object value;
  /**
      * The next entry in the linked list.
    */
  public HashEntry next;
  /**
      * Simple constructor.
      * @param hash the hash code
      * @param key the key
      * @param value the value
    */
  public HashEntry(int hash, Object key, Object value)
  {
    // Hash and key are final and set only here; value and next stay mutable for updates and bucket
    // chaining.
    this.hash = hash;
    this.key = key;
    this.value = value;
  }
}
