// Stand-in for the Mule 3 runtime API: the HTTP listener source of a flow.
package org.mule.module.http.api.listener;

import org.mule.api.source.MessageSource;

public interface HttpListener extends MessageSource {

  /** The path it listens on, e.g. "/api/*". */
  String getPath();
}
