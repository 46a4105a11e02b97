// Stand-in for Firebase's ComponentContainer: a type only.
package components;

public interface ComponentSource {
}
