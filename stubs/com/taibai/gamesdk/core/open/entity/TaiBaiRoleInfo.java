/*
 * Stand-in for the TaiBai SDK's role info (see TaiBaiSdk): the fields its chained setters fill.
 */
package com.taibai.gamesdk.core.open.entity;

public class TaiBaiRoleInfo {
    public String event, roleId, roleName, serverId, serverName, roleLevel, roleVip, combatNum;

    public TaiBaiRoleInfo setEvent(String event) { this.event = event; return this; }
    public TaiBaiRoleInfo setRoleId(String roleId) { this.roleId = roleId; return this; }
    public TaiBaiRoleInfo setRoleName(String roleName) { this.roleName = roleName; return this; }
    public TaiBaiRoleInfo setServerId(String serverId) { this.serverId = serverId; return this; }
    public TaiBaiRoleInfo setServerName(String serverName) { this.serverName = serverName; return this; }
    public TaiBaiRoleInfo setRoleLevel(String roleLevel) { this.roleLevel = roleLevel; return this; }
    public TaiBaiRoleInfo setRoleVip(String roleVip) { this.roleVip = roleVip; return this; }
    public TaiBaiRoleInfo setCombatNum(String combatNum) { this.combatNum = combatNum; return this; }
}
