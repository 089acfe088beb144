/*
 * Combines the administration, monitoring, security and server-preferences interfaces into one
 * interface that adds no members of its own.
 */
package com.ixretia.wasp.admin;

import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.ServiceAdministration;
import org.ixretia.wasp.admin.ServiceMonitoring;
import org.ixretia.wasp.admin.ServiceSecurity;

public interface AdminService extends ServiceAdministration, ServiceMonitoring, ServiceSecurity, ServerPreferences {}
