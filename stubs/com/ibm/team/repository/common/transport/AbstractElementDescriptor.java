// Stand-in for the team server's API: base of extension element wrappers.
package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Wraps one configuration element of an extension. The constructor calls {@link #checkElement()},
 * where subclasses read the attributes they need.
 */
public abstract class AbstractElementDescriptor {

    private final IConfigurationElement element;

    private final String elementName;

    protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
        this.element = element;
        this.elementName = elementName;
        checkElement();
    }

    /**
     * Checks that the element has the expected name; subclasses extend this.
     *
     * @throws IllegalArgumentException if it does not
     */
    protected void checkElement() {
        if (element == null || !elementName.equals(element.getName())) {
            throw new IllegalArgumentException("Expected element <" + elementName + "> but got "
                    + (element == null ? "null" : "<" + element.getName() + ">"));
        }
    }

    /**
     * @return the attribute value, or null when absent
     */
    public String getAttribute(String name) {
        return element.getAttribute(name);
    }

    public IConfigurationElement getElement() {
        return element;
    }
}
