/*
 * A DOM event listener that sets a flag once any mutation event reaches it; nothing ever clears
 * the flag.
 */
package net.evlebex.commons.data.utils;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public class DocumentObjectModificationListener implements EventListener {
  private boolean mutated;

  @Override
  public void handleEvent(Event evt) {
    if (evt instanceof MutationEvent) {
      mutated = true;
    }
  }

  public boolean isMutated() {
    return mutated;
  }
}
