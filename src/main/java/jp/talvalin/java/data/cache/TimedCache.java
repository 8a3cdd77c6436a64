/*
 * Abstract base for caches that hold a lifetime in milliseconds and leave cleanup to subclasses.
 * cleanupOccasionall lets callers run cleanup on a random share of calls instead of every time.
 * The term is only stored and exposed here, and none of the shown methods read it.
 */
package jp.talvalin.java.data.cache;

public abstract class TimedCache<TKey, TValue> implements Cache<TKey, TValue> {
	/*
	 * ===========================================================================
	 * Instance Field
	 * ===========================================================================
	 */
	private long mTerm;
	
	
	/*
	 * ===========================================================================
	 * Contructor/Destructor
	 * ===========================================================================
	 */
	public TimedCache(){}
	
	
	/**
	 * Constructor
	 * 
	 * @param term Save term. time. (ms)
	 */
	public TimedCache(long term){
		// The no-argument constructor leaves the term at 0.
		this.mTerm = term;
	}
	
	
	/*
	 * ===========================================================================
	 * Cache
	 * ===========================================================================
	 */
	public void cleanupOccasionall(){
		cleanupOccasionall(.1f);
	}
	
	
	public void cleanupOccasionall(float odds){
		// Math.random returns values in [0, 1), so odds 0.1 runs cleanup on about one call in ten,
		// odds of 1 or more run it on every call, and 0 or less never run it.
		if(Math.random() < odds){
			cleanup();
		}
	}
	
	
	/** Clean up expired data. */
	public abstract void cleanup();
	
	
	/*
	 * ===========================================================================
	 * Getter/Setter
	 * ===========================================================================
	 */
	public long getTerm() {
		return this.mTerm;
	}


	public void setTerm(long term) {
		this.mTerm = term;
	}
}
