/*
 * The notification listener whose access lets MusicBridge and NaviVoice read the phone's media
 * sessions (MediaSessionManager.getActiveSessions names it). It needs no callbacks of its own.
 */
package com.example.motonav

import android.service.notification.NotificationListenerService

class AmapNotifyListener : NotificationListenerService()
