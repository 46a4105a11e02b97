// Stand-in for Firebase's ComponentFactory.
package componentfactory;

import components.ComponentSource;

public interface RegistrarMaker {
    Object getRegistrar(ComponentSource container);
}
