/*
 * Declares the callbacks a game-data reporter must provide: game start with a JSON string, logout,
 * player account details, events carrying one to three strings, silver spending and quest
 * progress. Every value is a string except gender and level.
 */
package com.bf.prettysdk;

public interface InterfaceTk {
	
	public abstract void onGameBegin(String json);

	public abstract void onLoginOutBFData();

	public abstract void onPlayerAccountBFData(int gender, int level,String playerId, String playerName, String account,
			String zoneId, String zoneName, String createDate, String profession,String inviter, String gender2, String age, String reserve);

	public abstract void onEventDoubleBFData(String eventId, String label);

	public abstract void onEventMapBFData(String eventId, String label, String eventValue);

	public abstract void onEventSingleBFData(String eventId);

	public abstract void onCostSilver(String sliverNum, String payType);

	public abstract void onGameTask(String javaQuestID, String javaQuestName,
			String javaQuestType, String javaQuestStatus);

}
