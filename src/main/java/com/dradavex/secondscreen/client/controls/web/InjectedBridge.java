/*
 * Holds the JavaScript that injectMe returns to the page, run with window as env. The script lets
 * page code register callbacks per message name; messages that arrive for a name with no callback
 * are buffered and replayed to the first callback added for it. It polls bmnative.pollMessages
 * once at start and again on each online or offline event, and parses the result as a list of
 * [name, args] pairs. Outgoing calls encode each parameter (objects as JSON text, null as the
 * empty string, undefined rejected) and pass the count plus a JSON array to bmnative.sendToHost.
 * Finally it schedules bmnative.onBridgeReady with a zero timeout.
 */
package com.dradavex.secondscreen.client.controls.web;

final class InjectedBridge {
	private InjectedBridge() {}

	/**
	 * Example: sendToHost('move', 1, {x:2}, null) reaches Java as numArgs 3 with argsJson
	 * [1,"{\"x\":2}",""], so the object arrives as a string and null as "". Callbacks run during
	 * normal delivery are wrapped in try/catch so one failure does not stop the others, but
	 * replays inside addCallback are not, and buffered messages are cleared after that first
	 * replay.
	 */
	static final String SOURCE = 
		"(function(env) {\n" +
		"console.log('I have been injected');\n\n" +
		"var bmnative = env.bmnative,\n" +
		"    callbacks = {},\n" +
		"    unhandledMessages = {};\n\n\n" +
		"var addCallback = function(name, cb) {\n" +
		"  if(callbacks[name] === undefined) {\n" +
		"    callbacks[name] = [];\n" +
		"  }\n\n" +
		"  callbacks[name].push(cb);\n\n" +
		"  var messages = unhandledMessages[name];\n" +
		"  if(messages !== undefined) {\n" +
		"    for(var i = 0; i < messages.length; ++i) {\n" +
		"      cb.apply(null, messages[i]);\n" +
		"    }\n" +
		"    unhandledMessages[name] = undefined;\n" +
		"  }\n" +
		"};\n\n" +
		"var handleMessageFromNative = function(name, args) {\n" +
		"  console.log(name, args);\n" +
		"  var cb = callbacks[name];\n\n" +
		"  if(cb !== undefined) {\n" +
		"    for(var i = 0; i < cb.length; ++i) {\n" +
		"      try {\n" +
		"    \t  cb[i].apply(null, args);\n" +
		"      } catch(e) {\n" +
		"    \t  console.error('error running callback', e);\n" +
		"      }\n" +
		"    }\n" +
		"  } else {\n" +
		"    if(unhandledMessages[name] === undefined) {\n" +
		"      unhandledMessages[name] = [];\n" +
		"    }\n" +
		"    unhandledMessages[name].push(args);\n" +
		"  }\n" +
		"};\n\n" +
		"function pollNativeMessages(fromOnline) {\n" +
		"\tconsole.log('polling for messages');\n" +
		"\tvar encoded = bmnative.pollMessages(fromOnline || false);\n" +
		"\tif(encoded) {\n" +
		"\t\tconsole.log(encoded);\n" +
		"\t\tvar messages = JSON.parse(encoded);\n" +
		"\t\tfor(var i = 0; i < messages.length; ++i) {\n" +
		"\t\t\tvar message = messages[i];\n" +
		"\t\t\thandleMessageFromNative(message[0], message[1]);\n" +
		"\t\t}\n" +
		"\t}\n" +
		"}\n\n" +
		"function pollNativeMessagesFromOnline() {\n" +
		"\tpollNativeMessages(true);\n" +
		"}\n\n" +
		"window.addEventListener('online', pollNativeMessagesFromOnline, false);\n" +
		"window.addEventListener('offline', pollNativeMessagesFromOnline, false);\n\n" +
		"function encodeParameter(param) {\n" +
		"  if(typeof param === 'undefined') {\n" +
		"    throw 'undefined is not valid parameter';\n" +
		"  }\n" +
		"  else if(param instanceof Object) {\n" +
		"    // if non-scalar, use json encoded string\n" +
		"    return JSON.stringify(param);\n" +
		"  }\n" +
		"  else if(param === null) {\n" +
		"    // null is represented by the empty string\n" +
		"    return '';\n" +
		"  }\n" +
		"  else {\n" +
		"    return param;\n" +
		"  }\n" +
		"}\n\n" +
		"function sendToHost(messageName) {\n" +
		"  // TODO: consider using params inline\n" +
		"  var params = Array.prototype.splice.call(arguments, 1);\n" +
		"  for(var i = 0; i < params.length; ++i) {\n" +
		"    params[i] = encodeParameter(params[i]);\n" +
		"  }\n" +
		"  bmnative.sendToHost(messageName, params.length, JSON.stringify(params));\n" +
		"}\n\n" +
		"env.sendToHost = sendToHost;\n" +
		"env.addCallback = addCallback;\n\n" +
		"env.sendButton = function(button, state) {\n" +
		"\tbmnative.sendButton(button, state);\n" +
		"};\n\n" +
		"var startTime;\n\n" +
		"addCallback('latencyReply', function() {\n" +
		"  var elapsed = new Date() - startTime;\n" +
		"  console.log(elapsed);\n" +
		"});\n\n" +
		"env.testLatency = function() {\n" +
		"  startTime = new Date();\n" +
		"  bmnative.testLatency();\n" +
		"};\n\n" +
		"/// TODO: is this the right timing?\n" +
		"env.setTimeout(pollNativeMessages, 0);\n" +
		"env.setTimeout(function(){bmnative.onBridgeReady()}, 0);\n\n" +
		"})(window);";
	
	/**
	 * String.getBytes() uses the platform default charset, UTF-8 on Android; the bytes are
	 * computed once when the class is initialised.
	 */
	static final byte[] SOURCE_BYTES = SOURCE.getBytes();
}
