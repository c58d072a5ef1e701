/*
 * Raw Comparator that fixes the shared rules for domain objects: each argument must be null or an
 * instance of the given class, and null sorts before any object. Only when both arguments are
 * non-null does it hand off to the subclass's compareNotNull.
 */
package be.jalrovan.audiointerface.domain.comparator;

import java.util.Comparator;

public abstract class DomainComparator implements Comparator {

    private Class domainClass;

    protected DomainComparator(Class domainClass) {
        this.domainClass = domainClass;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The type check runs before the null checks, so a wrong-typed argument throws even when
        // the other argument is null.
        if ((o1 != null && !domainClass.isInstance(o1))
                ||
                (o2 != null && !domainClass.isInstance(o2))) {
            throw new IllegalArgumentException("Both objects must be " + domainClass + "s");
        } else if (o1 == null) {
            if (o2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (o2 == null) {
            return 1;
        } else {
            return compareNotNull(o1, o2);
        }
    }

    protected abstract int compareNotNull(Object o1, Object o2);
}
