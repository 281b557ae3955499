/*
 * Registers two native modules with React Native, ClientManager and VeltatoAuth0Module, each built
 * with the application context.
 */
package com.veltato.thryvcommandcenter

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.jalberix.VeltatoAuth0Module

class CommandCenterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ClientManager(reactContext), VeltatoAuth0Module(reactContext))
}
