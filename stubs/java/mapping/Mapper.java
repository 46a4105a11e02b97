// Stand-in for Guava's Function as Media3 uses it.
package mapping;

public interface Mapper {
    Object apply(Object input);
}
