{ProductType}=Inbound
{CommonReferenceID}=
{TradeDate}=
{Trader}=
{Party[B]}=
{Filename}=
{InboundSource}=
{DocResId}=
