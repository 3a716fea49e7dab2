package c7;

/*
	<?xml version="1.0" encoding="UTF-8"?>
	<CU2PLF_MSG>
	<Cmd Type="2" Idx="0">
	<DstRpt Type="0" Idx="1">
	</DstRpt>
	</Cmd>
	</CU2PLF_MSG>
 */
public class MessageRpt extends C7Message {

	public MessageRpt() {
		super();
		this.name = CUCommonMsgRpt;
	}
}
