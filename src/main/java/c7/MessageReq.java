package c7;

/*
	<?xml version="1.0" encoding="UTF-8"?>
	<CU2PLF_MSG>
	<Cmd Type="2" Idx="0">
	<DstReq Type="0" Idx="1">
	</DstReq>
	</Cmd>
	</CU2PLF_MSG>
 */
public class MessageReq extends C7Message {

	public MessageReq() {
		super();
		this.name = CUCommonMsgReq;
	}
}
