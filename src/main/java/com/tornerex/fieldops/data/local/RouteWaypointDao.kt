/*
 * Room access to stored route waypoints: reads one trip's waypoints in order and writes batches.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RouteWaypointDao {
    /**
     * Ascending sequenceNumber returns the route in order; an unmatched tripId gives an empty
     * list.
     */
    @Query("SELECT * FROM route_waypoints WHERE tripId = :tripId ORDER BY sequenceNumber ASC")
    suspend fun listByTrip(tripId: String): List<RouteWaypointEntity>

    /**
     * REPLACE overwrites rows with an existing primary key instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<RouteWaypointEntity>)
}
