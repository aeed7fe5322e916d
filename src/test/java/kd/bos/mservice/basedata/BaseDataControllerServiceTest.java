/*
 * Checks the fuzzy-search hook of BaseDataControllerService through the host dispatcher: the
 * controllers of one entity all add their fields to a single event, and blank, unknown or
 * non-basedata numbers give an event with no fields.
 */
package kd.bos.mservice.basedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.field.events.AddFuzzySearchEvent;
import kd.bos.host.HostTestCase;

public class BaseDataControllerServiceTest extends HostTestCase {

    /**
     * Calls addFuzzySearchField by service and method name and casts the reply to the event type.
     */
    private static AddFuzzySearchEvent fields(String entity) {
        return (AddFuzzySearchEvent) call("BaseDataControllerService", "addFuzzySearchField", entity);
    }

    @Test
    public void controllersOfABasedataEntityAddTheirFieldsToOneEvent() {
        // bd_material: one controller adds number|name, the next helpcode|name
        assertEquals(Arrays.asList("number", "name", "helpcode"), fields("bd_material").getFuzzySearchFields());
    }

    @Test
    public void blankUnknownOrNonBasedataNumbersGiveAnEmptyEvent() {
        // Null, empty and whitespace-only numbers are tried together with unknown ones; each
        // entity is the assertion message, so a failure names it.
        for (String entity : new String[] {null, "", "  ", "demo_purorder", "no_such_entity", "bd_unit"}) {
            assertTrue(entity, fields(entity).getFuzzySearchFields().isEmpty());
        }
    }
}
