/*
 * Tests RetrieveCustomEventDataOnCondition, run through CustomEventRetrievalContext, on three
 * custom events. It covers the customer, user, module and activity filters, the time window, and
 * that a retrieval leaves no sessions open and hands a failed query's SQLException to the caller.
 * Each test instance builds the same three events in a fresh database.
 */
package com.hp.autopassj.core.usage.retrieve.strategy.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hp.autopassj.core.events.AutopassEvent;
import com.hp.autopassj.core.events.CustomEvent;
import com.hp.autopassj.core.events.EventType;
import com.hp.autopassj.core.usage.UsageRows;
import com.hp.autopassj.core.usage.retrieve.context.CustomEventRetrievalContext;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RetrieveCustomEventDataOnConditionTest {

	private final UsageRows rows;

	RetrieveCustomEventDataOnConditionTest() throws Exception {
		rows = new UsageRows();
		// Each row holds ID, customer, user, module and activity. The events get times 1000, 2000
		// and 3000 in this order, and each one gets the attribute key=value-<id>.
		String[][] events = { { "C1", "c1", "u1", "m1", "a1" }, { "C2", "c1", "u2", "m2", "a1" },
				{ "C3", "c2", "u1", "m2", "a2" } };
		for (int i = 0; i < events.length; i++) {
			String[] event = events[i];
			rows.event(event[0], EventType.CUSTOM, 12, "1.0", "EXPLICIT_FEATURE", 1000 * (i + 1));
			rows.insert("CUSTOM_EVENTS", event[0], event[1], event[2], "login", event[3], event[4], 5L);
			rows.insert("CUSTOM_ATTRIBUTE", event[0], "key", "value-" + event[0]);
		}
	}

	private RetrieveCustomEventDataOnCondition retrieval(String schema, String customerId, String userId,
			String module, String activity, Date from, Date to) throws Exception {
		RetrieveCustomEventDataOnCondition retrieval = new RetrieveCustomEventDataOnCondition(schema, customerId,
				userId, module, activity, from, to);
		// createConnection must run before retrieve. The failing test changes only the
		// constructor's schema, so its query targets NO_SUCH_SCHEMA while createConnection still
		// gets the real one.
		retrieval.createConnection(rows.url, "sa", "", UsageRows.SCHEMA, false);
		return retrieval;
	}

	private List<CustomEvent> retrieve(String customerId, String userId, String module, String activity, Date from,
			Date to) throws Exception {
		return new CustomEventRetrievalContext(
				retrieval(UsageRows.SCHEMA, customerId, userId, module, activity, from, to)).retrieve();
	}

	private Set<String> ids(String customerId, String userId, String module, String activity, Date from, Date to)
			throws Exception {
		return UsageRows.ids(retrieve(customerId, userId, module, activity, from, to));
	}

	private static Set<String> set(String... ids) {
		return new HashSet<String>(Arrays.asList(ids));
	}

	@Test
	void eachFilterSelectsItsEventsWithAllTheirData() throws Exception {
		CustomEvent event = UsageRows.stored(retrieve("c2", null, null, null, null, null), CustomEvent.class, "C3",
				EventType.CUSTOM, 12, "1.0", AutopassEvent.FEATURE_TYPE.EXPLICIT_FEATURE, 3000);
		assertEquals(Arrays.asList("c2", "u1", "login", "m2", "a2"), Arrays.asList(event.getCustomerId(),
				event.getUserId(), event.getCustomerEventType(), event.getModule(), event.getActivity()));
		assertEquals(5, event.getUserCapacity());
		assertEquals(Collections.singletonMap("key", "value-C3"), event.getCustomAttributes());

		// c1 matches C1 and C2, u1 matches C1 and C3, m2 matches C2 and C3, and a2 matches only
		// C3.
		assertEquals(set("C1", "C2"), ids("c1", null, null, null, null, null));
		assertEquals(set("C1", "C3"), ids(null, "u1", null, null, null, null));
		assertEquals(set("C2", "C3"), ids(null, null, "m2", null, null, null));
		assertEquals(set("C3"), ids(null, null, null, "a2", null, null));
	}

	@Test
	void filtersCombineEmptyOnesAreLeftOutAndTheWindowNarrows() throws Exception {
		// Filters combine with AND: only C2 has customer c1, user u2, module m2 and activity a1.
		assertEquals(set("C2"), ids("c1", "u2", "m2", "a1", null, null));
		// Empty strings filter nothing, as null does, so only u1 narrows the result.
		assertEquals(set("C1", "C3"), ids("", "u1", "", "", null, null));
		// Bounds are inclusive: from 2000 keeps C2 at 2000, and 1000 to 2000 with c1 keeps both C1
		// and C2.
		assertEquals(set("C2", "C3"), ids(null, null, null, null, new Date(2000), null));
		assertEquals(set("C1", "C2"), ids("c1", null, null, null, new Date(1000), new Date(2000)));
		assertEquals(set("C1", "C2"), ids(null, null, null, null, null, new Date(2000)));
	}

	@Test
	void retrievalClosesWhatItOpensAndAFailedQueryThrowsItsCause() throws Exception {
		RetrieveCustomEventDataOnCondition retrieval = retrieval(UsageRows.SCHEMA, null, null, null, null, null, null);
		// Counted after createConnection, so the comparison covers only what retrieve opens.
		int open = rows.sessions();
		assertEquals(3, new CustomEventRetrievalContext(retrieval).retrieve().size());
		assertEquals(open, rows.sessions());

		RetrieveCustomEventDataOnCondition failing = retrieval("NO_SUCH_SCHEMA", null, null, null, null, null, null);
		open = rows.sessions();
		// retrieve() is called directly here, not through the context, and must throw SQLException
		// for the missing schema.
		assertThrows(SQLException.class, failing::retrieve);
		assertEquals(open, rows.sessions());
	}
}
