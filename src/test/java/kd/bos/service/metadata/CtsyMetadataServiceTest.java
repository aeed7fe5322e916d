/*
 * Checks getObjectTypeRefs, which lists the entity numbers an entity refers to, nearer ones before
 * further ones, and stops following an entity once it has been seen.
 */
package kd.bos.service.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.host.HostTestCase;

public class CtsyMetadataServiceTest extends HostTestCase {

    @SuppressWarnings("unchecked")
    private static List<String> refs(String entity) {
        // Casts the result to the list of referenced numbers in the order returned.
        return (List<String>) call("CtsyMetadataService", "getObjectTypeRefs", entity);
    }

    @Test
    public void referencesThroughBasedataItemClassAndEntryFieldsByLevel() {
        // demo_purorder: partner (item class of customer/supplier), entry material and supplier; both refer to bd_unit
        List<String> refs = refs("demo_purorder");
        assertEquals(4, refs.size());
        // The three first-level references are compared as a set, since their order is not
        // asserted; bd_unit, reached only through them, comes last.
        assertEquals(new HashSet<>(Arrays.asList("bd_customer", "bd_material", "bd_supplier")), new HashSet<>(refs.subList(0, 3)));
        assertEquals("bd_unit", refs.get(3));
    }

    @Test
    public void aCycleEndsAtTheFirstSighting() {
        // bd_unit -> bd_material -> bd_unit
        assertEquals(Arrays.asList("bd_material", "bd_unit"), refs("bd_unit"));
        // bd_supplier -> bd_unit -> bd_material -> bd_unit
        assertEquals(Arrays.asList("bd_unit", "bd_material"), refs("bd_supplier"));
        // bd_customer refers to nothing, so its list is empty.
        assertEquals(Arrays.asList(), refs("bd_customer"));
    }

    @Test
    public void unknownEntityThrows() {
        try {
            refs("no_such_entity");
            fail();
        } catch (RuntimeException e) {
            // The not-found message is read from the cause of the thrown RuntimeException.
            assertEquals("EntityMetadata not found, entity:no_such_entity", e.getCause().getMessage());
        }
    }
}
