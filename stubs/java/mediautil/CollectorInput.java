// Stand-in for Media3's Clock: a type only.
package mediautil;

public interface CollectorInput {
}
