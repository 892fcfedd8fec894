package u2;

/** Stands in for the Kotlin runtime's one-argument function type. */
public interface l_2 {
    Object b(Object argument);
}
