<?xml version="1.0" encoding="utf-8"?>
<webapp date="<%= System.currentTimeMillis() %>" urlBase="https://apps.vendor.example/webinapp-shopapp2013/"
        infoUrl="info.html" backgroundColor="#1F3A93" infoAnimation="11" backFromInfoAnimation="11" buttonAnimation="11">
  <back_button_off url="resources/back_button_off@2x.png" date="1765843200000" size="258"/>
  <back_button_on url="resources/back_button_on@2x.png" date="1765843200000" size="255"/>
  <back_button_active url="resources/back_button_active@2x.png" date="1765843200000" size="256"/>
  <title url="resources/title@2x.png" date="1765843200000" size="514"/>
  <info_button url="resources/info_button@2x.png" date="1765843200000" size="262"/>
  <tab index="0" url="home.html"
       on_button="resources/bouton0_on@2x.png" on_button_date="1765843200000" on_button_size="342"
       off_button="resources/bouton0_off@2x.png" off_button_date="1765843200000" off_button_size="349"/>
  <tab index="1" url="news.html"
       on_button="resources/bouton1_on@2x.png" on_button_date="1765843200000" on_button_size="353"
       off_button="resources/bouton1_off@2x.png" off_button_date="1765843200000" off_button_size="359"/>
  <tab index="2" url="shops.html" homeWhenHidden="false"
       on_button="resources/bouton2_on@2x.png" on_button_date="1765843200000" on_button_size="351"
       off_button="resources/bouton2_off@2x.png" off_button_date="1765843200000" off_button_size="355"/>
  <cache>
    <url date="1765843200000">resources/back_button_off@2x.png</url>
    <url date="1765843200000">resources/back_button_on@2x.png</url>
    <url date="1765843200000">resources/back_button_active@2x.png</url>
    <url date="1765843200000">resources/title@2x.png</url>
    <url date="1765843200000">resources/info_button@2x.png</url>
    <url date="1765843200000">resources/bouton0_on@2x.png</url>
    <url date="1765843200000">resources/bouton0_off@2x.png</url>
    <url date="1765843200000">resources/bouton1_on@2x.png</url>
    <url date="1765843200000">resources/bouton1_off@2x.png</url>
    <url date="1765843200000">resources/bouton2_on@2x.png</url>
    <url date="1765843200000">resources/bouton2_off@2x.png</url>
    <url date="1765843200000">resources/background.png</url>
    <url date="1765843200000">style.css</url>
    <url date="1765843200000">home.html</url>
    <url date="1765843200000">news.html</url>
    <url date="1765843200000">shops.html</url>
    <url date="1765843200000">info.html</url>
    <url date="1765843200000">offers.html</url>
  </cache>
</webapp>
