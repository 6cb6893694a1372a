/*
 * Exposes RDTFileConfig's work directory under a shorter name.
 */
package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTFileConfig;

public interface RDTConstant {
  String NS_WDIR = RDTFileConfig.NS_WDIR;
}
