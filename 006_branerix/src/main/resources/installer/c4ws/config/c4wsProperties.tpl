<?xml version="1.0" encoding="UTF-8"?>
<!-- C4WS settings; the installer fills the reporting section. -->
<c4ws>
    <reporting>
        <certificatesfolder></certificatesfolder>
        <userstore></userstore>
        <userstorepassphrase></userstorepassphrase>
        <truststore></truststore>
        <truststorepassphrase></truststorepassphrase>
    </reporting>
</c4ws>
