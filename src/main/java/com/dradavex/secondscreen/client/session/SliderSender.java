/*
 * Forwards slider changes over the slider channel with reliable, ordered delivery. One SliderState
 * instance is overwritten with each change and sent again, so it is reused rather than allocated
 * per event.
 */
package com.dradavex.secondscreen.client.session;

import com.dradavex.secondscreen.client.channel.CachedSender;
import com.dradavex.secondscreen.client.channel.ChannelType;
import com.dradavex.secondscreen.client.channel.SliderHandler;
import com.dradavex.secondscreen.client.io.PacketSender;
import com.dradavex.secondscreen.client.io.Reliability;
import com.dradavex.secondscreen.client.model.SliderState;

class SliderSender implements SliderHandler {
	
	private final CachedSender<SliderState> sender;
	private final SliderState slider;
	
	SliderSender(PacketSender packetSender) {
		sender = new CachedSender<SliderState>(packetSender, ChannelType.SLIDER);
		sender.setReliability(Reliability.RELIABLE_ORDERED);
		slider = new SliderState();
	}

	@Override
	public void onSliderChanged(float value, boolean controlledByUser, int sliderId) {
		slider.value = value;
		slider.down = controlledByUser;
		slider.sliderId = sliderId;
		sender.send(slider);
	}

}
