#!/usr/bin/perl
# Makes the test location database Anypoint-Location_TEST0001.zip: a MaxMind-format City database
# with two networks, each with a location. Run once in this folder (Debian's
# libmaxmind-db-writer-perl and zip); CI uses the committed zip.
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version            => 6,
    record_size           => 24,
    database_type         => 'GeoIP2-City',
    languages             => ['en'],
    description           => { en => 'Test locations' },
    map_key_type_callback => sub { { location => 'map', latitude => 'double', longitude => 'double' }->{ $_[0] } },
);
$tree->insert_network('81.2.69.0/24', { location => { latitude => 47.3769, longitude => 8.5417 } });
$tree->insert_network('89.160.20.0/24', { location => { latitude => -33.8688, longitude => 151.2093 } });

open my $fh, '>:raw', 'locations.mmdb' or die $!;
$tree->write_tree($fh);
close $fh;
system('zip', '-q', '-X', 'Anypoint-Location_TEST0001.zip', 'locations.mmdb') == 0 or die 'zip failed';
unlink 'locations.mmdb';
