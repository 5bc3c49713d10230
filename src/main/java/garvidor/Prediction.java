package garvidor;

/**
 * One pattern match: its error, the aim offset it gives and the enemy position it predicts.
 */
public final class Prediction implements Comparable<Prediction> {
    private static long count = 0;
    
    public final double error;
    public final Vector2D shot;
    public final Vector2D position;
    
    // Creation order breaks ties, so matches with the same error are all kept.
    private final long order = count++;
    
    public Prediction(double error, Vector2D shot, Vector2D position) {
        this.error = error;
        this.shot = shot;
        this.position = position;
    }
    
    @Override
    public int compareTo(Prediction other) {
        // Lower error first, so first() is the best match.
        int byError = Double.compare(error, other.error);
        return byError != 0 ? byError : Long.compare(order, other.order);
    }
};
