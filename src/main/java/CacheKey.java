/**
 * Key for a cache lookup. When category is null, the key is compared and hashed by name alone.
 * Otherwise, name, category and suffix must all match. A key with a category never equals one
 * without, and a non-null category needs a non-null suffix.
 */
final class CacheKey
{

    public CacheKey(String name)
    {
        this.name = name;
    }

    public CacheKey(String name, String category, String suffix)
    {
        this.name = name;
        this.category = category;
        this.suffix = suffix;
    }

    public final boolean equals(Object obj)
    {
        if(obj instanceof CacheKey)
        {
            CacheKey cacheNode = (CacheKey)obj;
            // If the two keys differ in whether category is null, the result is false: a null
            // category here falls through to false, and a non-null one meets
            // category.equals(null).
            if(category == null && cacheNode.category == null)
                return name.equals(cacheNode.name);
            if(category != null)
                return name.equals(cacheNode.name) && category.equals(cacheNode.category) && suffix.equals(cacheNode.suffix);
        }
        return false;
    }

    public final int hashCode()
    {
        // Matches equals, because keys with a null category that are equal by name get equal
        // hashes.
        if(category == null)
            return name.hashCode();
        else
            return name.hashCode() ^ category.hashCode() ^ suffix.hashCode();
    }

    private String name;
    private String category;
    private String suffix;
}
