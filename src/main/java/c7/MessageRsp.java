package c7;

/*
	<?xml version="1.0" encoding="UTF-8"?>
	<CU2PLF_MSG>
	<Cmd Type="2" Idx="0">
	<DstRsp Type="0" Idx="1" OptID="1" ErrorCode="0">
	<Param>
	</Param>
	</DstRsp>
	</Cmd>
	</CU2PLF_MSG>
 */
public class MessageRsp extends C7Message {

	public MessageRsp() {
		super();
		this.name = CUCommonMsgRsp;
		cmd = new Cmd();
		cmd.dstRes = new DstRes();
		cmd.dstRes.param = new Param();
	}
}
