{
  "site1/pump1/com.ge.dspnet.umf.endpoint.cfg": ["common/endpoint.cfg"]
}
