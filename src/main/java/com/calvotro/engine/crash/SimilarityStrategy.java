package com.calvotro.engine.crash;

/**
 * <p>A similarity strategy interface that determines the similarity of two strings.</p>
 */
public interface SimilarityStrategy {
    /**
     * <p>Measures the similarity of two strings.</p>
     * 
     * @param one one string
     * @param two the other string
     * @return the similarity (between 0 and 1 if supported)
     */
    public double similarity(String one, String two);
}
