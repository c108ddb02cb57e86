/*
 * The checkpoint an UpdateAdapter calls between its network and storage steps. UpdateCoordinator
 * hands one to every adapter call; check throws once that run has been cancelled, invalidated or
 * has passed its deadline, so the adapter stops before its next step.
 */
package com.talnotia.skazka.update.android;

import java.io.IOException;

public interface UpdateIo {
    void check() throws IOException;
}
