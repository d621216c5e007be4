/*
 * Adapts ApiClient.parseOwnedServer into a function value that maps JSON objects to
 * OwnedServerItem.
 */
package ru.selvara.launcher

import org.json.JSONObject

internal class OwnedServerMapper(private val client: ApiClient) : (JSONObject) -> OwnedServerItem {
  override fun invoke(json: JSONObject): OwnedServerItem = client.parseOwnedServer(json)
}
